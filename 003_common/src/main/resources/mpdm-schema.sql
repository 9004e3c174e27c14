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
