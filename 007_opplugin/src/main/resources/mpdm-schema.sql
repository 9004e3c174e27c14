-- Tables named by the raw SQL of 007_opplugin (loaded by kd.bos.db.DB on first use).
-- Order merge bill flag (OrderMergeTplAuditOp) and the merge bill's source-order rows it reads.
CREATE TABLE IF NOT EXISTS t_pom_ordermerge (
  fid BIGINT NOT NULL PRIMARY KEY,
  fisgentechok CHAR(1) DEFAULT '0'
);
CREATE TABLE IF NOT EXISTS t_pom_mgsrcentry (
  fentryid BIGINT NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  fipid BIGINT,
  forderid BIGINT,
  forderno VARCHAR(100),
  forderentryid BIGINT
);
-- Serial-number master rows occupied by a bill (SNVadidatorCrack).
CREATE TABLE IF NOT EXISTS t_bd_snmainfile (
  fid BIGINT NOT NULL PRIMARY KEY,
  fnumber VARCHAR(100),
  fbillid BIGINT,
  fsourcebillentryid BIGINT,
  foccupybillid BIGINT,
  foccupybillentryid BIGINT,
  foccupybilltype VARCHAR(100)
);
-- Split/restructure log detail (also in 002's schema; SplitAndRestructOpPlugin writes the new order's number, id, type too).
CREATE TABLE IF NOT EXISTS t_segres_log_detail (
  fid BIGINT NOT NULL,
  fentryid BIGINT NOT NULL PRIMARY KEY,
  frestructurtype VARCHAR(10),
  fsegresbillno VARCHAR(100),
  forderbillno VARCHAR(100),
  forderentryseq VARCHAR(20),
  fmaterial BIGINT,
  fstatus VARCHAR(10),
  fdesc VARCHAR(2000),
  fsegresid BIGINT,
  forderid BIGINT,
  ftraceid VARCHAR(100)
);
ALTER TABLE t_segres_log_detail ADD COLUMN IF NOT EXISTS fneworderbillno VARCHAR(100);
ALTER TABLE t_segres_log_detail ADD COLUMN IF NOT EXISTS fneworderid BIGINT;
ALTER TABLE t_segres_log_detail ADD COLUMN IF NOT EXISTS fnewordertype VARCHAR(100);
