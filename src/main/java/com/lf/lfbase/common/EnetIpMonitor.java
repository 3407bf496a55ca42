/*
 * Keeps this host registered with a remote IP registration service by running a background worker
 * that posts the account, password, port and MAC address to an update URL at a fixed interval.
 * Settings live in row '001' of the xt_enetip table, which is created on first use, and are
 * mirrored in static fields. loadConfigFromDb fills those fields and then calls fetchRemoteConfig,
 * which queries the primary or secondary address and parses the update URLs and the account's
 * validity out of the reply. start checks the account, stores status '1' and launches the worker.
 * stop clears the shared instance and state so the worker's loop ends, then posts blank values.
 * All state is static and unsynchronized.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.DbExecutor;
import com.lf.lfbase.db.DbQuery;
import com.lf.lfbase.messaging.HttpPoster;
import com.lf.lfbase.messaging.NetworkInfo;
import com.lf.lfbase.messaging.StringUtil;
import com.lf.lfbase.service.Api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Each instance is one worker thread body, and only the one held in the static instance field
 * keeps looping.
 */
public final class EnetIpMonitor implements Runnable
{ public static String recordId;      //E网精灵记录号
  public static String account;       //E网精灵账户
  public static String password;      //E网精灵密码
  public static String jxType;        //E网精灵局域网穿透模式
  public static String hostIp;        //访问局域网主机IP
  public static String port;          //访问局域网主机端口
  /**
   * This is a number of seconds held as text. run sleeps that long between posts, or 10 seconds
   * when it converts to 0.
   */
  public static String flushInterval; //E网精灵IP注册间隔,单位为秒
  public static String primaryAddress; //E网精灵IP注册地址
  public static String secondaryAddress; //E网精灵备用IP注册地址
  private static String serverUrl;    //E网精灵授权服务地址
  private static String portalUrl;    //E网精灵门户地址
  private static String validFrom;    //账号有效期开始日期
  private static String validTo;      //账号有效期结束日期
  private static String expiryNotice;  //账号过期提示
  private static String updateUrl;       //常用网址IP更新地址
  private static String backupUpdateUrl; //备用网址IP更新地址
  /**
   * The worker currently allowed to loop. Replacing or clearing it makes any older thread exit at
   * its next loop check.
   */
  private static EnetIpMonitor instance=null;
  /**
   * 启动全球通网址服务
   */
  public static void start() { try
   { if (AppConfig.runState==null) loadConfigFromDb();
     if (AppConfig.runState.equals("1")) return; //正在运行
     // Any non-empty message from the account check aborts the start. It is thrown with HTML
     // markup for display, and rethrow passes it out unchecked.
     if (!StringUtil.isEmpty(checkAccountStatus()))
        throw new Exception("无法启动全球通网址服务！原因：<font color=red>"+checkAccountStatus()+"！</font>");
     // The state is saved as "1" before the thread starts, because run loops only while runState
     // is "1".
     AppConfig.runState="1"; saveConfig();
     // Fetching remote settings while updateUrl is still null gives the worker its update URLs
     // before its first pass.
     if (updateUrl==null) fetchRemoteConfig(); instance=new EnetIpMonitor();
     new Thread(instance).start();
   } catch (Throwable t) { throw rethrow(t); }
  } /*start()*/

  /**
   * 停止全球通网址服务
   */
  public static void stop() { if (AppConfig.runState==null) loadConfigFromDb();
     if (AppConfig.runState.equals("0")) return; //全球通网址服务已经停止
     //更新服务器上本机IP地址到空白
     Map<String, String> map;
     // Posting the account with an empty port and host_ip and jxtype "1" blanks the registered
     // address on the service.
     map=new HashMap<String, String>(); map.put("zhanghao",account);
     map.put("passwd",password); map.put("port",""); map.put("host_ip","");
     map.put("jxtype","1"); //将本机IP地址设置为空白
     // Clearing runState and instance before the posts makes the running worker leave its loop at
     // its next check. runState becomes null rather than "0", so the next reader reloads it from
     // the database, where status is now '0'.
     AppConfig.runState=null;
     DbExecutor.execute("update xt_enetip set status='0' where id='001'");
     instance=null; //设置全球通网址精灵停止
     String ret=HttpPoster.post(updateUrl,map,"GBK");
     String retBak=""; if (!StringUtil.isEmpty(backupUpdateUrl))
        retBak=HttpPoster.post(backupUpdateUrl,map,"GBK");
     if (Api.getDebugStatus())
     { if (ret!=null && !StringUtil.isEmpty(ret.trim()))
          System.out.println("常用网址IP更新为空白:"+ret.trim());
       if (retBak!=null && !StringUtil.isEmpty(retBak.trim()))
          System.out.println("备用网址IP更新为空白:"+retBak.trim());
     }
  } /*stop()*/

  /**
   * Starts a worker when the stored state says running but no instance exists, without re-checking
   * the account or saving state as start does.
   */
  public static void ensureWorkerRunning() {
    if (AppConfig.runState == null) loadConfigFromDb();
    if (AppConfig.runState.equals("1") && instance == null) {
      instance = new EnetIpMonitor();
      new Thread(instance).start();
    }
  }

  /**
   * 获取最新的全球通配置信息
   * @return String[] 返回
   * 0: isOpen status{0:stop,1:running} ;
   * 1: recordno ;
   * 2: account ;
   * 3: passwd  ;
   * 4: flush   ;
   * 5: primary address ;
   * 6: secondary address  ;
   * 7: port ;
   * 8：授权服务地址；
   * 9：账号期初;
   * 10：账号期末;
   * 11: 到期提示;
   * 12: 局域网穿透模式;
   * 13：局域网主机地址;
   * 14: 门户地址
   */
  public static String[] fetchRemoteConfig() {
     // The query uses method=queryDate on the primary address. An empty reply (fetchUrlContent
     // returns "" on failure) falls back to the secondary address when one is set.
     if (AppConfig.runState==null) loadConfigFromDb();
     String url,ret; url=primaryAddress+"?method=queryDate&zhanghao="+encodeParam(account)+"&passwd="+encodeParam(password);
     ret=fetchUrlContent(url); ret=ret.trim();
     if (StringUtil.isEmpty(ret) && !StringUtil.isEmpty(secondaryAddress))
     {  url=secondaryAddress+"?method=queryDate&zhanghao="+encodeParam(account)+"&passwd="+encodeParam(password);
        ret=fetchUrlContent(url); ret=ret.trim();
     }
     if (!StringUtil.isEmpty(ret) && ret.indexOf("|")>0)
     { serverUrl=ret.substring(0,ret.indexOf("|")); //取出授权服务网址
       if (!StringUtil.isEmpty(serverUrl) && !serverUrl.startsWith("http") && serverUrl.indexOf("vendorone")>0)
          serverUrl="http://"+serverUrl;
       //取出有效期开始日期
       validFrom=ret.substring(ret.indexOf("|")+1,ret.indexOf("@"));
       validTo=ret.substring(ret.indexOf("@")+1,ret.indexOf("~")); //取出有效期截至日期
       //取出过期信息,正常情况返回为天数(期末-当前日期)
       expiryNotice=ret.substring(ret.indexOf("~")+1,ret.indexOf("$"));
       // The days field is the remaining days. The notice shows days+1, in red when that is 10 or
       // less and in blue above. For example, 9 gives 10 in red, 10 gives 11 in blue, and a
       // negative value gives the expired notice.
       if (StringUtil.toInt(expiryNotice)<0) //当前日期已经在期末之后
          expiryNotice=",<font color=red>该帐号已过期,请及时续费!</font>";
       else //账号依然有效
          if (StringUtil.toInt(expiryNotice)+1<=10)
             expiryNotice=",距离失效日期还有<font color=red><b>"+(StringUtil.toInt(expiryNotice)+1)+"</b></font>天,请及时续费!";
          else expiryNotice=",距离失效日期还有<font color=blue><b>"+(StringUtil.toInt(expiryNotice)+1)+"</b></font>天,感谢您的使用!";
       //取出门户地址
       portalUrl=ret.substring(ret.indexOf("$")+1,ret.indexOf("^"));
       if (!StringUtil.isEmpty(portalUrl) && !portalUrl.startsWith("http"))
          portalUrl="http://"+portalUrl;
       //取出常用网址E网精灵IP更新地址
       updateUrl=ret.substring(ret.indexOf("^")+1,ret.indexOf("*"));
       //取出备用网址E网精灵IP更新地址
       backupUpdateUrl=ret.substring(ret.indexOf("*")+1,ret.length());
     } else
     { serverUrl=""; validFrom=""; validTo=""; expiryNotice="";
       portalUrl=""; updateUrl=""; backupUpdateUrl="";
     }
     String[] result=new String[15];
     result[0]=AppConfig.runState; //服务运行状态
     result[1]=recordId; result[2]=account; result[3]=password; //记录号账号密码
     result[4]=flushInterval; result[5]=primaryAddress; result[6]=secondaryAddress; //刷新时间间隔,网址1,网址2
     result[7]=port; //门户端口
     result[8]=serverUrl; //授权服务网址
     result[9]=validFrom;  //有效期开始日期
     result[10]=validTo;  //有效期结束日期
     result[11]=expiryNotice; //过期提示
     result[12]=jxType; //局域网穿透模式
     result[13]=hostIp; //局域网IP地址
     result[14]=portalUrl; //门户地址
     return result;
  } /*fetchRemoteConfig()*/

  /**
   * Uses SQL Server system catalogs (sysobjects, syscolumns, object_id). The other static methods
   * call it whenever runState is null.
   */
  public static void loadConfigFromDb() //从数据库中加载全球通配置信息
  { String[] result;
     //检测表是否建立存在全球通网址信息表
    result=DbQuery.query("select * from sysobjects where id = object_id(N'[dbo].[xt_enetip]') and OBJECTPROPERTY(id, N'IsUserTable') = 1");
    // When the table is absent, it is created with defaults and a single row '001', which every
    // other statement here addresses.
    if (result==null || result.length==0)
    { String sql;
      sql=" create table xt_enetip ( ";
      sql+="  id                            varchar (255)    not null     primary key , ";
      sql+="  zhanghao              varchar (255)    not null default '',  ";
      sql+=" passwd                  varchar (255)    not null default '',   ";
      sql+=" port                  varchar (255)    not null default '',   ";
      sql+=" flush                       varchar (255)      not null default '10',  ";
      sql+=" status                  varchar (255)     not null default '0',    ";
      sql+=" addr1                       varchar (255)    not null default 'http://eip.vendorone.example/enetip.jsp',   ";
      sql+=" addr2                       varchar (255)    not null default 'http://eip.vendortwo.example/enetip.jsp', ";
      sql+=" jxtype                       varchar (20)    not null default '0', ";
      sql+=" host_ip                       varchar (8000)    not null default ''      ";
      sql+=" )  ";
      DbExecutor.execute(sql);
      sql="insert into xt_enetip (id) values('001')";
      DbExecutor.execute(sql);
    } /*if*/
    //兼容以前的表结构,需要加上新的字段jxtype，host_ip
    result=DbQuery.query("select * from syscolumns b,sysobjects a where "+
          "a.id=b.id and a.name='xt_enetip' and b.name='jxtype' ");
    // An older table that lacks jxtype gets both jxtype and host_ip in one batch. They are
    // appended after the existing columns, so the index mapping below still holds.
    if (result==null || result.length==0)
    { DbExecutor.execute(" alter table xt_enetip add jxtype varchar(20) not null DEFAULT '0' "+
        " alter TABLE dbo.xt_enetip add host_ip varchar(8000) not null DEFAULT '' ");
    } /*if*/
     //获取全球通精灵的账户,密码,轮询间隔
     result=DbQuery.query("select * from xt_enetip where id='001'");
     // select * returns the columns in table order: id, zhanghao, passwd, port, flush, status,
     // addr1, addr2, jxtype, host_ip. That order gives the indexes 0 to 9 used here.
     AppConfig.runState=result[5]; //服务器运行状态
     recordId=result[0]; account=result[1]; password=result[2]; //记录编号，账号，密码
     port=result[3]; flushInterval=result[4]; //端口，刷新时间间隔
     primaryAddress=result[6];
     secondaryAddress=result[7]; //事物处理中心主备服务器地址
     jxType=result[8]; hostIp=result[9]; //局域网穿透模式，主机IP地址
     // runState is already set at this point, so fetchRemoteConfig does not call back into this
     // method.
     fetchRemoteConfig(); //初始化远程同步配置参数
  } /*loadConfigFromDb()*/

  /**
   * Writes the static fields back to row '001'. addr2 is not among the columns written.
   */
  public static void saveConfig() //保存全球通服务状态到数据库
  { String sql="update xt_enetip set status='"+escapeSql(AppConfig.runState)+
         "',zhanghao='"+escapeSql(account)+
         "',passwd='"+escapeSql(password)+
         "',port='"+escapeSql(port)+
         "',flush='"+escapeSql(flushInterval)+
         "',addr1='"+escapeSql(primaryAddress)+
         "',jxtype='"+escapeSql(jxType)+
         "',host_ip='"+escapeSql(hostIp)+"' where id='001'";
    DbExecutor.execute(sql);
  } /*saveConfig()*/

  public void run() { Map map;
   // The loop ends once stop or a newer start replaces instance, or once runState leaves "1".
   while (this==instance && "1".equals(AppConfig.runState))
   { try
     { if (StringUtil.isEmpty(updateUrl)) fetchRemoteConfig();
       //更新E网精灵常用网址,当前事物处理中心
       if (StringUtil.isEmpty(updateUrl)) continue;
       // Returning here ends the thread without clearing instance, so ensureWorkerRunning will not
       // start another worker while instance stays set.
       if (StringUtil.isEmpty(account)) return; //没有账号时结束轮询
       if (!AppConfig.runState.equalsIgnoreCase("1")) return;
       map=new HashMap(); map.put("zhanghao",account);
       map.put("passwd",password); map.put("port",port);
       map.put("mac",NetworkInfo.getMacAddress());
       // host_ip and jxtype are sent only in mode "1". Otherwise the service receives only the
       // account, password, port and MAC.
       if (!StringUtil.isEmpty(jxType) && jxType.equalsIgnoreCase("1"))
       { map.put("host_ip",hostIp);
         map.put("jxtype",jxType);
       } /*if*/
       String ret=HttpPoster.post(updateUrl,map,"GBK");
       String retBak="";
       if (!StringUtil.isEmpty(backupUpdateUrl))
          retBak=HttpPoster.post(backupUpdateUrl,map,"GBK");
       if (ret!=null && !StringUtil.isEmpty(ret.trim()) && Api.getDebugStatus())
          System.out.println("E网精灵[常用网址]返回的消息是:"+ret.trim());
       if (retBak!=null && !StringUtil.isEmpty(retBak.trim()) && Api.getDebugStatus())
          System.out.println("E网精灵[备用网址]返回的消息是:"+retBak.trim());
     }
     catch (Exception e){ System.out.println("我已和服务器失去联系,但我仍然会努力联系服务器..."); }
     finally
     { try
       { int flush=StringUtil.toInt(flushInterval);
         // For example, "30" sleeps 30000 ms, while a value that converts to 0 sleeps 10000 ms.
         if (flush==0)
           Thread.sleep(10000);
         else
           Thread.sleep(flush*1000);
       } catch (InterruptedException e) {}
     }
   }
  } /*run()*/

  /**
   * 检查账号的有效性
   * @return 如果没有错误,返回空白字符串。如果有错误,返回错误提示
   */
  private static String checkAccountStatus()
  { String url,ret; url=primaryAddress+"?zhanghao="+encodeParam(account)+"&passwd="+encodeParam(password)+"&mac="+encodeParam(NetworkInfo.getMacAddress());
    ret=fetchUrlContent(url);
    if (StringUtil.isEmpty(ret) && !StringUtil.isEmpty(secondaryAddress))
    {  url=secondaryAddress+"?zhanghao="+encodeParam(account)+"&passwd="+encodeParam(password)+"&mac="+encodeParam(NetworkInfo.getMacAddress());
       ret=fetchUrlContent(url);
    }
    if (StringUtil.isEmpty(ret)) return "当前服务器已失效,请尝试连接其他服务器!";
    // The outcome is decided by substrings in the reply text. A reply containing none of the known
    // phrases counts as valid and yields "".
    if (!StringUtil.isEmpty(ret) && ret.indexOf("帐号或者密码有误")>=0) return "帐号或者密码错误";
    if (!StringUtil.isEmpty(ret) && ret.indexOf("帐号已过期")>=0)
    { fetchRemoteConfig(); //重新获取最新账号信息
      return "全球通帐号"+account+"的有效期是"+validFrom+" 至 "+validTo+",该帐号已过期,请及时续费";
    } /*if*/
    return "";
  } /*checkAccountStatus()*/

  private static String fetchUrlContent(String url) //获取指定网址的内容
  { StringBuffer sb; sb=new StringBuffer(); BufferedReader in=null;
    try
    { URLConnection conn; URL httpurl;
      String line=null;
      httpurl = new URL(url);
      // Connect and read timeouts are 80 seconds each. The reply is decoded as GBK, and each line
      // gets a trailing newline.
      conn=httpurl.openConnection(); conn.setConnectTimeout(80000); conn.setReadTimeout(80000);
      in = new BufferedReader(new InputStreamReader(conn.getInputStream(),"GBK"));
      while ((line=in.readLine()) != null) sb.append(line+"\n");
      in.close();
    }
    catch (IOException ex) {
       System.out.println("我已和服务器失去联系,但我仍然会努力联系服务器...");
       System.out.println(ex.getMessage());
       ex.printStackTrace();
    }
    finally
    { if (in!=null) try { in.close(); } catch (IOException e) {}
    }
    return sb.toString();
  } /*fetchUrlContent(String url)*/

  public static String[] loadServerList() //获取全球通服务器地址清单
  { String sql; String[] result;
     //检测表是否建立存在全球通网址信息表
    sql="select * from sysobjects where id = object_id(N'[dbo].[xt_enetip_server]') and OBJECTPROPERTY(id, N'IsUserTable') = 1";
    result=DbQuery.query(sql);
    // A missing server table is created with one default row whose id is '1'.
    if (result==null || result.length==0)
    { sql=" create table xt_enetip_server ( ";
      sql+="  id                            varchar (255)    not null     primary key , ";
      sql+="  server_name              varchar (255)    not null default '北京④服务器',  ";
      sql+=" host                  varchar (255)    not null default 'http://eip.vendorone.example/enetip.jsp'        ";
      sql+=" )  ";
      DbExecutor.execute(sql);
      sql="insert into xt_enetip_server (id) values('1')";
      DbExecutor.execute(sql);
    } /*if*/
    // Each row contributes server_name followed by host, ordered by the text id.
    sql="SELECT server_name,host FROM xt_enetip_server ORDER BY id";
    result=DbQuery.query(sql);
    return result;
  } /*loadServerList()*/

  public static String refreshServerList() //重新获取全球通服务器地址清单
  { String url="http://eip.vendorone.example/enetip_server.jsp?method=refershServer";
    // The raw content is returned unchanged in every case, so callers see the service's own
    // message, including the no-server reply.
    String content=fetchUrlContent(url); String ret=content.trim();
    if (StringUtil.isEmpty(ret) || ret.indexOf("暂无可用服务器")>=0) return content;
    // Entries are split on "<br>", and each one must be name|host. For example, "A|h1<br>B|h2"
    // becomes rows ('1','A','h1') and ('2','B','h2').
    String[] arr; arr=ret.split("<br>");
    // The truncate and all inserts are built into one SQL string and executed once after the loop.
    // An entry without '|' throws inside the loop, before anything is executed.
    String sql=" truncate table xt_enetip_server ";
    for (int k=0;k<arr.length;k++)
    { String sName=arr[k].trim().substring(0,arr[k].trim().indexOf("|"));
      String sHost=arr[k].trim().substring(arr[k].trim().indexOf("|")+1,arr[k].trim().length());
      sql+=" insert into xt_enetip_server (id,server_name,host) values('"+(k+1)+"','"+escapeSql(sName)+"','"+escapeSql(sHost)+"')";
    } /*for*/
    DbExecutor.execute(sql);
    return content;
  } /*refreshServerList()*/

  public static String changePassword(HttpServletRequest request) //E网精灵修改密码
  { String method,acc,oldPwd,newPwd,sql,ret,url;
    // Returns "" and does nothing remote unless method is editPassWd.
    method=request.getParameter("method");
    acc=request.getParameter("zhanghao");
    oldPwd=request.getParameter("oldpwd");
    newPwd=request.getParameter("newpwd");
    sql=null; ret="";
    if (method!=null && method.equalsIgnoreCase("editPassWd"))
    { url=primaryAddress+"?zhanghao="+encodeParam(acc)+"&passwd="+encodeParam(oldPwd);
      ret=fetchUrlContent(url); //判断当前精灵主服务器是否有效
      if (StringUtil.isEmpty(ret)) ret="密码修改被中止,原因:当前服务器已失效,请更换其他服务器!";
      else if (!StringUtil.isEmpty(ret) && ret.indexOf("帐号或者密码有误")>=0)
         ret="密码修改被中止,原因:帐号和密码核对失败!";
      // A change is requested only after the primary address confirms the old password, and the
      // secondary address is never used here. The failure messages set above lack the confirmation
      // phrase, so they are returned as they are.
      if (ret.indexOf("帐号与密码核对正确")>=0)
      { url=primaryAddress+"?method=editPassWd&zhanghao="+encodeParam(acc)+"&passwd="+encodeParam(newPwd)+"&oldpasswd="+encodeParam(oldPwd);
        ret=fetchUrlContent(url); //修改精灵账号密码
        // On success, the new password is stored in the table for rows with this account and in
        // the static password field, so later posts use it.
        if (!StringUtil.isEmpty(ret) && ret.indexOf("恭喜您,密码修改成功")>=0)
        { sql="update xt_enetip set passwd='"+escapeSql(newPwd)+"' WHERE zhanghao='"+escapeSql(acc)+"'";
          DbExecutor.execute(sql); password=newPwd;
        } /*if*/
      } /*if*/
    } /*if*/
    if (!StringUtil.isEmpty(ret)) ret=ret.trim();
    return ret;
  } /*changePassword(HttpServletRequest request)*/

  public static String[] getConnectionSettings()
  { loadConfigFromDb();
    return new String[]{ jxType, hostIp, port };
  } /*getConnectionSettings()*/

  /**
   * Removes every occurrence of enetip.jsp from the primary address, not only a trailing one.
   */
  public static String getBaseUrl() {
    //首先将常用网址里面的Jsp文件名去除，返回基本网址
    return primaryAddress.replace("enetip.jsp","");
  } /*getBaseUrl()*/

  /**
   * A null value is sent as the text "null".
   */
  private static String encodeParam(String value) //按GBK编码网址查询参数
  { try
    { return value==null ? "null" : URLEncoder.encode(value,"GBK");
    } catch (UnsupportedEncodingException e) { throw rethrow(e); }
  } /*encodeParam(String value)*/

  /**
   * Doubling single quotes keeps a value inside its quoted SQL literal, so it's becomes it''s.
   */
  private static String escapeSql(String value) //转义SQL字符串常量中的单引号
  { return value==null ? null : value.replace("'","''");
  } /*escapeSql(String value)*/

  //不声明即抛出受检异常
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  { throw (T) thrown;
  } /*rethrow(Throwable thrown)*/
} /*class EnetIpMonitor*/
