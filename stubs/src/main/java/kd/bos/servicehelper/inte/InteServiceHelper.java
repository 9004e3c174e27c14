// Stand-in for the platform's kd.bos.servicehelper.inte.InteServiceHelper: the languages switched on (the current one only).
package kd.bos.servicehelper.inte;

import java.util.ArrayList;
import java.util.List;

import kd.bos.inte.api.EnabledLang;
import kd.bos.lang.Lang;

public class InteServiceHelper {
    private InteServiceHelper() {
    }

    public static List<EnabledLang> getEnabledLang() {
        List<EnabledLang> langs = new ArrayList<>();
        langs.add(new EnabledLang(Lang.get().name()));
        return langs;
    }
}
