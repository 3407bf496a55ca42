package com.lf.lfbase.common;

import javax.servlet.http.HttpServletRequest;

import com.lf.lfbase.db.DbQuery;

/**
 * 当前登录用户: 由会话中的 userInfo (queryUserInfo 的结果) 装入.
 */
public class UserContext {
    /** 用户ID (xt_yh.id) */
    public String userId;
    /** 登录账号 (xt_yh.zhanghao) */
    public String userName;
    /** 所在部门编码 (xt_yh.bm_id) */
    public String deptCode;
    /** 登录时的客户端地址 */
    public String userIp;

    /** 由 userInfo 数组 [用户ID, 账号, 部门编码, 客户端地址] 装入 */
    public void load(String[] userInfo) {
        userId = userInfo[0];
        userName = userInfo[1];
        deptCode = userInfo[2];
        userIp = userInfo[3];
    }

    /** 会话中的当前用户 */
    public static UserContext fromRequest(HttpServletRequest request) {
        UserContext context = new UserContext();
        // The session must already hold userInfo from queryUserInfo. Without it the cast gives
        // null and load throws.
        context.load((String[]) request.getSession().getAttribute("userInfo"));
        return context;
    }

    /** 按账号查询用户信息, 返回 [用户ID, 账号, 部门编码, 客户端地址]; 账号不存在时返回空数组 */
    public static String[] queryUserInfo(String zhanghao, String remoteIp) {
        String[] user = DbQuery.query("select id,zhanghao,bm_id from xt_yh where zhanghao=?", zhanghao);
        // The empty result is kept so callers can test for length 0. The client address is added
        // as the fourth entry.
        return user.length == 0 ? user : new String[] { user[0], user[1], user[2], remoteIp };
    }

    /** 用户所属的权限组ID (xt_yh_qxz, xt_qxz) */
    public static String[] queryUserPermissions(String zhanghao) {
        return DbQuery.query("select c.id from xt_yh a,xt_yh_qxz b,xt_qxz c where a.zhanghao=? and b.yh_id=a.id and c.id=b.qxz_id", zhanghao);
    }
}
