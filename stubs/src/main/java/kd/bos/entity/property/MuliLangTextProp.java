// Stand-in for the platform's kd.bos.entity.property.MuliLangTextProp: a multi-language text field (one language here).
package kd.bos.entity.property;

public class MuliLangTextProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public MuliLangTextProp() {
    }

    public MuliLangTextProp(String name) {
        super(name, String.class, null);
    }
}
