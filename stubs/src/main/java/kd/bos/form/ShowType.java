// Stand-in for the platform's kd.bos.form.ShowType: where a shown form would open.
package kd.bos.form;

public enum ShowType {
    Default, Modal, MainNewTabPage, NewWindow, InContainer, Floating, NonModal
}
