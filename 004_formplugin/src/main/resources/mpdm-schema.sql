-- Tables named by the raw SQL of 004_formplugin (loaded by kd.bos.db.DB on first use).
-- Stored form and entity designs that the plug-in finder (GetMetaInfoFromPlugin) searches for a plug-in class.
CREATE TABLE IF NOT EXISTS t_meta_formdesign (
  fid VARCHAR(36) NOT NULL PRIMARY KEY,
  fnumber VARCHAR(100),
  fdata CLOB
);
CREATE TABLE IF NOT EXISTS t_meta_entitydesign (
  fid VARCHAR(36) NOT NULL PRIMARY KEY,
  fnumber VARCHAR(100),
  fdata CLOB
);
