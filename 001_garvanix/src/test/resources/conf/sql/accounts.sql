# one statement a line
insert into account values(2, 'x')
insert into account \
values(3, 'cy')
