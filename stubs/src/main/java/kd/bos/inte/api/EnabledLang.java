// Stand-in for the platform's kd.bos.inte.api.EnabledLang: a language switched on for this account.
package kd.bos.inte.api;

public class EnabledLang {
    private final String number;

    public EnabledLang(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
