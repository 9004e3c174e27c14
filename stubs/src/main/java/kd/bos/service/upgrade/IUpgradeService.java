// Stand-in for the platform's kd.bos.service.upgrade.IUpgradeService: a step run after an upgrade's SQL file.
package kd.bos.service.upgrade;

public interface IUpgradeService {
    UpgradeResult afterExecuteSqlWithResult(String version, String iteration, String dbKey, String sqlFileName);
}
