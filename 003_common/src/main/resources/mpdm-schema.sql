-- Tables named by the raw SQL of 003_common (loaded by kd.bos.db.DB on first use).
-- BOTP link tables that SimpleBotpLinkFixUtils reads and fills: the bill tracker, and the link tables of a bill's header
-- and entries (t_<entity or entry key>_lk, keyed by the target row's primary key "id").
CREATE TABLE IF NOT EXISTS t_botp_billtracker (
  fid BIGINT NOT NULL PRIMARY KEY,
  ftbillid BIGINT,
  fsbillid BIGINT,
  fttableid BIGINT,
  fstableid BIGINT,
  ftid BIGINT,
  fsid BIGINT
);
CREATE TABLE IF NOT EXISTS t_pom_segres_log_order_lk (
  id BIGINT,
  fpkid BIGINT NOT NULL PRIMARY KEY,
  fsbillid BIGINT,
  fstableid BIGINT,
  fsid BIGINT,
  fseq INT
);
CREATE TABLE IF NOT EXISTS t_entryentity_lk (
  id BIGINT,
  fpkid BIGINT NOT NULL PRIMARY KEY,
  fsbillid BIGINT,
  fstableid BIGINT,
  fsid BIGINT,
  fseq INT
);
CREATE TABLE IF NOT EXISTS t_stockentry_lk (
  id BIGINT,
  fpkid BIGINT NOT NULL PRIMARY KEY,
  fsbillid BIGINT,
  fstableid BIGINT,
  fsid BIGINT,
  fseq INT
);
CREATE TABLE IF NOT EXISTS t_pom_xmftstock_lk (
  id BIGINT,
  fpkid BIGINT NOT NULL PRIMARY KEY,
  fsbillid BIGINT,
  fstableid BIGINT,
  fsid BIGINT,
  fseq INT
);
CREATE TABLE IF NOT EXISTS t_om_xmftstock_lk (
  id BIGINT,
  fpkid BIGINT NOT NULL PRIMARY KEY,
  fsbillid BIGINT,
  fstableid BIGINT,
  fsid BIGINT,
  fseq INT
);
-- BOM and formula tables (of the BOM and formula apps) that ReplaceUpdateBomUtils reads and numbers replace groups in.
CREATE TABLE IF NOT EXISTS t_pdm_mftbom (
  fid BIGINT NOT NULL PRIMARY KEY,
  fnumber VARCHAR(100)
);
CREATE TABLE IF NOT EXISTS t_pdm_mftbomentry (
  fid BIGINT NOT NULL,
  fentryid BIGINT NOT NULL PRIMARY KEY,
  fseq INT,
  freplaceplanid BIGINT,
  fentryreplacegroup VARCHAR(100),
  fentrymatid BIGINT,
  fauxpropertyid BIGINT,
  fversionid BIGINT
);
CREATE TABLE IF NOT EXISTS t_fmm_programme (
  fid BIGINT NOT NULL PRIMARY KEY,
  fnumber VARCHAR(100)
);
CREATE TABLE IF NOT EXISTS t_fmm_assemblyentry (
  fid BIGINT NOT NULL,
  fentryid BIGINT NOT NULL PRIMARY KEY
);
