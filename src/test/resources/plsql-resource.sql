INSERT INTO plsqlruns VALUES ('resource')
