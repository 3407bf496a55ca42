-- STAND-IN (not part of the product): the parts of SQL Server's catalogue the application queries, over H2
create alias object_id for 'stubs.mssql.Functions.objectId'
create alias objectproperty for 'stubs.mssql.Functions.objectProperty'
create alias datalength for 'stubs.mssql.Functions.dataLength'
create alias datepart for 'stubs.mssql.Functions.datePart'
create alias lf_convert for 'stubs.mssql.Functions.convert'
create view sysobjects as select table_name id, table_name name,
  case table_type when 'VIEW' then 'V' else 'U' end xtype, case table_type when 'VIEW' then 'V' else 'U' end type
  from information_schema.tables where table_schema = 'dbo'
create view syscolumns as select table_name id, column_name name, ordinal_position colid, ordinal_position colorder
  from information_schema.columns where table_schema = 'dbo'
