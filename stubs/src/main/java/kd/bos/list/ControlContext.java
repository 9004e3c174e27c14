// Stand-in for the platform's kd.bos.list.ControlContext: the context a filter column is built in, empty here.
package kd.bos.list;

public class ControlContext {
}
