/*
 * Serializable icon for a bar, with a type code and a url that can be set at construction or
 * later.
 */
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.io.Serializable;

/**
 * 横道上的图标（platform：平台图标，url：图片地址）
 */
public class GanttIconModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String type;
    private String url;

    public GanttIconModel() {
    }

    /**
     * Neither argument is checked, so a null or unexpected type is stored as given.
     */
    public GanttIconModel(String type, String url) {
        this.type = type;
        this.url = url;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
