// Stand-in for the platform's kd.bos.form.field.MulComboEdit: a multi-select drop-down field (see Control for the line of inheritance).
package kd.bos.form.field;

public class MulComboEdit extends ComboEdit {
}
