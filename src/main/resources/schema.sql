create table if not exists channel (
  id bigint not null,
  code varchar(255),
  name varchar(255),
  start_img varchar(1024),
  platform_type int,
  pay_type int,
  sort int,
  status int,
  gmt_created datetime default current_timestamp,
  gmt_modified datetime default current_timestamp on update current_timestamp,
  primary key (id)
);

create table if not exists continuous_order (
  id bigint not null,
  uid varchar(255),
  order_id varchar(255),
  product_id bigint,
  product_name varchar(255),
  price bigint,
  channel_code varchar(255),
  status int,
  op_time varchar(255),
  buyer varchar(255),
  salt varchar(255),
  contract_id varchar(255),
  original_order_no varchar(255),
  gmt_created datetime default current_timestamp,
  gmt_modified datetime default current_timestamp on update current_timestamp,
  primary key (id)
);

create table if not exists course (
  id bigint not null,
  code varchar(255),
  title varchar(255),
  sub_title varchar(255),
  price bigint,
  origin_price bigint,
  voucher bigint,
  gmt_created datetime default current_timestamp,
  gmt_modified datetime default current_timestamp on update current_timestamp,
  primary key (id)
);

create table if not exists course_ware (
  id bigint not null,
  course_id bigint,
  title varchar(255),
  play_url varchar(1024),
  gmt_created datetime default current_timestamp,
  gmt_modified datetime default current_timestamp on update current_timestamp,
  primary key (id)
);

create table if not exists daily_report (
  id bigint not null,
  channel varchar(255),
  channel_name varchar(255),
  day varchar(255),
  vv int,
  uv int,
  monthly_payment int,
  yearly_payment int,
  consecutive_monthly int,
  monthly_conversion varchar(255),
  yearly_conversion varchar(255),
  consecutive_conversion varchar(255),
  total_conversion varchar(255),
  total_payment int,
  vip_uv int,
  wait_vip_uv int,
  vip_proportion varchar(255),
  total_play int,
  per_capita_play varchar(255),
  gmt_created datetime default current_timestamp,
  gmt_modified datetime default current_timestamp on update current_timestamp,
  total_first_login int,
  primary key (id)
);

create table if not exists first_login (
  id bigint not null,
  device_code varchar(255),
  channel_code varchar(255),
  day varchar(255),
  gmt_created datetime default current_timestamp,
  primary key (id)
);

create table if not exists member (
  uid varchar(255) not null,
  eid varchar(255),
  mobile_no varchar(255),
  nick_name varchar(255),
  avatar varchar(255),
  gender int,
  open_id varchar(255),
  union_id varchar(255),
  extra_open_id varchar(255),
  channel varchar(255),
  status int,
  gmt_created datetime default current_timestamp,
  gmt_modified datetime default current_timestamp on update current_timestamp,
  primary key (uid)
);

create table if not exists member_device (
  id bigint not null,
  uid varchar(255),
  device_code varchar(255),
  type int,
  gmt_created datetime default current_timestamp,
  gmt_modified datetime default current_timestamp on update current_timestamp,
  primary key (id)
);

create table if not exists member_event (
  id bigint not null,
  uid varchar(255),
  action varchar(255),
  content varchar(1024),
  target_type varchar(255) not null default 0,
  target_id varchar(255),
  channel varchar(255),
  device_type int,
  gmt_created datetime default current_timestamp,
  primary key (id)
);

create table if not exists member_history (
  id bigint not null,
  uid varchar(255),
  course_id bigint,
  title varchar(255),
  play_url varchar(1024),
  type int,
  gmt_created datetime default current_timestamp,
  gmt_modified datetime default current_timestamp on update current_timestamp,
  primary key (id)
);

create table if not exists order_info (
  order_id varchar(255) not null,
  product_id bigint,
  use_voucher bigint,
  uid varchar(255),
  pay_status int,
  sync_status int,
  product_type int,
  pay_type int,
  add_days int,
  gmt_created datetime default current_timestamp,
  gmt_modified datetime default current_timestamp on update current_timestamp,
  purchase_token varchar(255),
  third_part_order_id varchar(255),
  primary key (order_id)
);

create table if not exists play_log (
  id bigint not null,
  uid varchar(255),
  video_id bigint,
  play_time int,
  gmt_created datetime default current_timestamp,
  gmt_modified datetime default current_timestamp on update current_timestamp,
  primary key (id)
);

create table if not exists product (
  id bigint not null,
  channel_code varchar(255),
  title varchar(255),
  pay_type int,
  days int,
  price bigint,
  original_price bigint,
  sale_price bigint,
  first_month_price bigint,
  start_date varchar(255),
  end_date varchar(255),
  sort int,
  status int,
  gmt_created datetime default current_timestamp,
  gmt_modified datetime default current_timestamp on update current_timestamp,
  primary key (id)
);

create table if not exists topic (
  id bigint not null,
  code varchar(255),
  title varchar(255),
  icon varchar(1024),
  bg_img varchar(1024),
  cover_img varchar(1024),
  template_code varchar(255),
  status int,
  gmt_created datetime default current_timestamp,
  gmt_modified datetime default current_timestamp on update current_timestamp,
  primary key (id)
);

create table if not exists topic_relation (
  id bigint not null,
  topic_id bigint,
  code varchar(255),
  target_name varchar(255),
  target_content varchar(1024),
  target_type int not null default 0,
  free int,
  icon varchar(1024),
  sort int,
  status int,
  gmt_created datetime default current_timestamp,
  gmt_modified datetime default current_timestamp on update current_timestamp,
  primary key (id)
);

create table if not exists voucher (
  id bigint not null,
  uid varchar(255),
  amount bigint,
  end_time datetime,
  gmt_created datetime default current_timestamp,
  gmt_modified datetime default current_timestamp on update current_timestamp,
  primary key (id)
);

create table if not exists voucher_log (
  id bigint not null,
  uid varchar(255),
  amount bigint,
  type int,
  order_id varchar(255),
  course_id bigint,
  gmt_created datetime default current_timestamp,
  primary key (id)
);
