-- Tables named by the raw SQL of 002_business (loaded by kd.bos.db.DB on first use).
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
CREATE TABLE IF NOT EXISTS t_pom_mftorderentry (
  fentryid BIGINT NOT NULL PRIMARY KEY,
  fparententryid BIGINT
);
CREATE TABLE IF NOT EXISTS t_pom_mftorderentry_e (
  fentryid BIGINT NOT NULL PRIMARY KEY
);
CREATE TABLE IF NOT EXISTS t_mpdm_replaceplanlog (
  fid BIGINT NOT NULL PRIMARY KEY,
  frunstatus VARCHAR(10),
  fcalculatepro INT
);
CREATE TABLE IF NOT EXISTS t_mpdm_repplanlogentry (
  fid BIGINT NOT NULL,
  fentryid BIGINT NOT NULL PRIMARY KEY,
  fentryexecstatus VARCHAR(10),
  fdetiallog VARCHAR(2000)
);
