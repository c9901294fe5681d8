create table meta_variables (
    variable_id number primary key,
    variable_name varchar2(512),
    element_id number not null,
    data_table_name varchar2(128) not null,
    data_transfer_group_id number not null,
    variable_status varchar2(30) not null,
    locked char(1) default 'N' not null,
    logging_required char(1) default 'Y' not null
);

create table nxcals_transfer_var_statuses (
    variable_id number primary key references meta_variables (variable_id),
    last_checked_utc_stamp timestamp not null,
    last_logged_utc_stamp timestamp,
    locked_due varchar2(4000)
);

create view v_nxcals_transfer_variables as
select v.variable_id, v.variable_name, v.element_id, v.data_table_name, v.data_transfer_group_id,
       v.variable_status, s.last_checked_utc_stamp
  from meta_variables v
  join nxcals_transfer_var_statuses s on s.variable_id = v.variable_id
 where v.locked = 'N'
   and v.logging_required = 'Y'
   and s.locked_due is null;

create table variable_changes (
    group_id number not null,
    old_name varchar2(512) not null,
    new_name varchar2(512),
    status varchar2(30) not null,
    status_at_utc timestamp,
    error_msg varchar2(4000)
);

create sequence audit_session_id_seq;

create table audit_sessions (
    audit_session_id number primary key,
    audit_session_start_utc timestamp not null,
    audit_session_end_utc timestamp not null,
    audit_session_type varchar2(256) not null
);

create table audit_nxcals_var_transfers (
    variable_id number not null,
    audit_session_id number not null references audit_sessions (audit_session_id),
    first_checked_utc_stamp timestamp not null,
    last_logged_utc_stamp timestamp not null,
    last_checked_utc_stamp timestamp not null,
    no_recs_logged number not null
);
