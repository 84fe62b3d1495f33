-- documents with a text and an image
create table #{DOC_TABLE}(
	id int primary key,
	title varchar(80),
	body clob,
	img blob);
<! the LOBs are loaded from files
   after the task commits !>
insert into #{DOC_TABLE} values(1, '#{TITLE}', #{CLOB|doc|body@id=1@sql/body.txt:UTF-8}, #{BLOB|doc|img@id=1@sql/img.bin});
