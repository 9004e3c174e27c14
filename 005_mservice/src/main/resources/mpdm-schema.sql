-- Data-initialisation configs (entity mpdm_datainitconfig): the execution state that MpdmDataInitExecTask writes.
create table if not exists t_mpdm_datainitconfig (
  fid bigint primary key,
  fexecstatus varchar(1),
  fexecbegintime timestamp,
  fexecendtime timestamp,
  fexecresult varchar(255),
  fexecresult_tag clob,
  fexeccount int
);
