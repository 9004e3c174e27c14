// Stand-in for the platform's kd.bos.form.field.QtyEdit: a quantity field (see Control for the line of inheritance).
package kd.bos.form.field;

public class QtyEdit extends TimeEdit {
}
