// Stand-in for the platform's kd.bos.basedataref.BaseDataCheckRefrence: checks whether base data is referenced (only created here).
package kd.bos.basedataref;

public class BaseDataCheckRefrence {
}
