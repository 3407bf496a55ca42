package com.lf.lfbase.common;

import com.lf.lfbase.db.DbExecutor;

/**
 * 系统日志 (表 xt_log) 的一条记录
 */
public final class SystemLog {
    public String id = "";         //编号
    public String uid = "";        //操作用户
    public String opt = "";        //操作类型, 5 为系统
    public String datetime = "";   //时间 yyyy-MM-dd HH:mm:ss
    public String ip = "";         //地址
    public String ywb = "";        //业务表
    public String ywId = "";       //业务记录编号
    public String identifier = ""; //业务标识
    public String content = "";    //内容

    /** 写入 xt_log */
    public void insert() {
        DbExecutor.execute("insert into xt_log(id,uid,opt,datetime,ip,ywb,yw_id,identifier,content) values(?,?,?,?,?,?,?,?,?)",
                id, uid, opt, datetime, ip, ywb, ywId, identifier, content);
    }
}
