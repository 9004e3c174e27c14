// Stand-in for the platform's kd.bos.filter.CommonDateFilterColumn: a date column of a list's common filter area.
package kd.bos.filter;

public class CommonDateFilterColumn extends CommonFilterColumn {
}
