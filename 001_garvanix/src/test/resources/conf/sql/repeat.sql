create table if not exists run_log(n int, k varchar(8));
insert into run_log values(1, 'run');
