/*
 * Declares no fields or methods, so it holds no constants for callers.
 */
package kd.bd.mpdm.business.workstation;

public class WorkStationConsts {
}
