/*
 * Serves the mobile client as static servlet handlers, each writing an HTML fragment, a
 * parenthesised JavaScript object literal, or a short status text such as ok or no_login. login
 * checks a client session id against a remote service and a salted MD5 digest, then stores the
 * user's attributes in an HttpSession registered under a returned token. Every later handler takes
 * that token, fetches the session with getStoredSession and copies its attributes into the
 * request's own session with copySessionAttributes before any permission check or user lookup.
 * Pages and SQL are built from module, form and table definitions in BillDefineCache, FormCache
 * and TableDefCache, and only subAreas[0] is used for sub-table work. Form fields are named
 * tablePrefix_column, and detail rows travel as &-joined pairs ended by #$*; renderEditForm
 * produces this format and insertRecord and updateRecord split it.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.DbExecutor;
import com.lf.lfbase.db.DbQuery;
import com.lf.lfbase.service.Api;
import com.lf.lfbase.messaging.HttpPoster;
import com.lf.lfbase.util.Md5Util;
import com.lf.lfbase.messaging.NumberFormatUtil;
import com.lf.lfbase.messaging.PageNavigator;
import com.lf.lfbase.messaging.StringUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * All members are static, and lineBreak is the only class field; per-user state lives in the
 * HttpSession that each handler looks up by token.
 */
public final class MobileController
{
	/**
	 * Line terminator placed after each generated HTML line and after each SQL statement in the
	 * batches built below, so statements run together by one DbExecutor.execute call sit on
	 * separate lines.
	 */
	private static String lineBreak = "\r\n";
	/**
	 * 登陆
	 */
	public static void login(HttpServletRequest request,HttpServletResponse response) throws Exception
	{		
		// Login succeeds only when three checks pass in order: the remote service returns the same
		// session id, compared ignoring case; the first 32 characters of session_id equal the MD5
		// of the rest plus a fixed suffix; and xt_yh holds a row for the username with the MD5 of
		// the password. A failing check sets code 500 or 503 and the mobile login address as addr,
		// while success sets ok, menu.html and a new token.
		response.setHeader("Cache-Control","no-cache"); 
		response.setHeader("Pragma","no-cache"); 
		response.setContentType("text/html; charset=UTF-8");
		PrintWriter out = response.getWriter();
		
		String username = request.getParameter("username");		
		String password = request.getParameter("password");
		String session_id = request.getParameter("session_id");
		
		// All four reply fields start empty; when the remote service answers null or blank, no
		// branch below assigns them, so the reply then carries four empty values.
		String errors="";
		String result="";
		String host="";
		String token="";		
			
		if(!StringUtil.isEmpty(session_id))
		{
			//提交到服务器校验 session_id是否合法		
			String eid[] = DbQuery.query("select zhanghao from xt_enetip where id='001'");
			// Each query yields one value; the CASE picks free_sn or xlh depending on the stored
			// xlh, and sn[0] is sent together with eid[0].
			String sn[] = DbQuery.query("select (case when xlh='82782652' then free_sn else xlh end) from xt_xtxx where id='1'");		
			if(eid.length==0)
			{
				// Without an account row in xt_enetip the method throws instead of writing a
				// reply, so the caller's exception handling decides what the client sees.
				throw new Exception("请输入E网精灵账号,才能进行手机端的登录!");
			}	
			// The remote id is requested for this installation's eid and sn and the given
			// username, so a session_id issued for another user or installation fails the
			// comparison below.
			String session_id_server = postToEnet("http://enet.vendor.example/get_sid.jsp",eid[0],sn[0],username);			
			if(session_id_server!=null && !StringUtil.isEmpty(session_id_server.trim()))
			{
				if(session_id_server.trim().equalsIgnoreCase(session_id))
				{
					// session_id must have at least 32 characters or substring throws
					// StringIndexOutOfBoundsException; the head is compared with a 32-character
					// MD5 hex digest, so for a 40-character id the last 8 characters are the
					// hashed body.
					String head = session_id.substring(0,32);
					String body = session_id.substring(32,session_id.length());				
					String tmp = Md5Util.md5(body+"SESSION_SALT_PLACEHOLDER");
					// A digest mismatch gives the same code 500 and message as a mismatch with the
					// remote id, so the reply does not say which check failed.
					if(head.equalsIgnoreCase(tmp))
					{
						// The password is hashed with Md5Util.md5 before the lookup, so
						// xt_yh.password must hold that digest; the username passes through
						// escapeSql, and no matching row leads to code 503.
						String result_login[] = DbQuery.query("select enabled from xt_yh where zhanghao='"+StringUtil.escapeSql(username)+"' and password='"+Md5Util.md5(password)+"'");
						
						if(result_login.length>0)
						{
							HttpSession session = request.getSession();
							session.setAttribute("login","true");
							session.setAttribute("zhanghao",username);
							// userId holds the first element of the array queryUserInfo returns
							// and userInfo the whole array; the other handlers later rebuild a
							// UserContext from userInfo.
							session.setAttribute("userId",UserContext.queryUserInfo(username,request.getRemoteAddr())[0]);
							session.setAttribute("userInfo",UserContext.queryUserInfo(username,request.getRemoteAddr()));
							session.setAttribute("userQxz",UserContext.queryUserPermissions(username));					
							// setMaxInactiveInterval takes seconds, so 86400000 is 1000 days; this
							// stored session outlives the 360-second timeout copySessionAttributes
							// gives each request session.
							session.setMaxInactiveInterval(86400000);
							// The token returned here is what every other handler expects in its
							// token parameter, and it is sent back to the client in the reply
							// below.
							token = Api.getTokenAndSetStore(session);
							errors="ok";
							result="";
							host="menu.html";
						}
						else
						{
							// Code 503 is used only for wrong credentials; like the 500 cases it
							// also returns the mobile login address as addr.
							errors="503";
							result="用户名或密码错误!";							
							host = MobileController.getMobileLoginUrl();
						}											
					}
					else
					{
						errors="500";
						result="非法调用,请您自重!";						
						host = MobileController.getMobileLoginUrl();
					}			
				}
				else
				{
					errors="500";
					result="非法调用,请您自重!";				
					host = MobileController.getMobileLoginUrl();					
				}
			}
		}
		else
		{
			errors="500";
			result="非法调用,请您自重!";			
			host = MobileController.getMobileLoginUrl();
		}		
		// The reply is a parenthesised object literal; only result passes through jsEscape, and
		// errors, addr and token are inserted as they are.
		out.print("({error:'"+errors+"',result:'"+StringUtil.jsEscape(result)+"',addr:'"+host+"',token:'"+token+"'})");
		out.close();			
	}

	/**
	 * 获取用户数
	 */
	public static String getUserCount(HttpServletResponse response) throws Exception
	{		
		// Sets no-cache headers but writes nothing itself: the caller receives the trimmed text
		// from the remote user-count endpoint, or a bracketed failure message when that text is
		// null or blank. Like login it throws when xt_enetip has no account row, and it posts an
		// empty zhanghao.
		response.setHeader("Cache-Control","no-cache"); 
		response.setHeader("Pragma","no-cache"); 
		response.setContentType("text/html; charset=UTF-8");
				
		String eid[] = DbQuery.query("select zhanghao from xt_enetip where id='001'");
		String sn[] = DbQuery.query("select (case when xlh='82782652' then free_sn else xlh end) from xt_xtxx where id='1'");		
		if(eid.length==0)
		{
			throw new Exception("请输入E网精灵账号,才能进行手机端的登录!");
		}	
		String result_server = postToEnet("http://enet.vendor.example/getUserNum.jsp",eid[0],sn[0],"");			
		if(result_server!=null  && !StringUtil.isEmpty(result_server.trim()))
		{
			return result_server.trim();
		}
		else
		{
			return "【无法联接到服务器获取用户数】";
		}
	}	

	/**
	 * 动态生成主菜单
	 */
	public static void renderMenu(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		// Builds the menu page for menu_type, which defaults to main: a fixed header holding
		// either a time-of-day greeting or a back link plus title, one list item per
		// xt_menu_tree_m row of that group in id order, and a footer linking the main menu and
		// settings.
		response.setHeader("Cache-Control","no-cache"); 
		response.setHeader("Pragma","no-cache"); 
		response.setContentType("text/html; charset=UTF-8");
		PrintWriter out = response.getWriter();
		StringBuffer sbr = new StringBuffer();		
		String id = request.getParameter("id");
		String menu_type = request.getParameter("menu_type");
		String next_type = request.getParameter("next_type");
		String next_link_address = request.getParameter("next_link_address");
		String next_modul_id = request.getParameter("next_modul_id");
		String display_title = request.getParameter("display_title");
		String token = request.getParameter("token");
		// Each handler repeats this guard: an unknown or removed token yields the bare text
		// no_login and nothing else is written or read.
		if(getStoredSession(token) == null) {
			out.write("no_login");
			out.close();
			return;
		}
		// Copying must come before context.load and AccessChecker.hasAccess, because both read the
		// request's own session, which holds none of the login attributes until they are copied
		// into it.
		copySessionAttributes(request,getStoredSession(token));
		if(StringUtil.isEmpty(menu_type))
		{
			menu_type="main";
		}	
		String back_url;
		// Only kh and ch, in any case, get a back link into a list module; any other submenu
		// returns to menu.html. back_url is used only when menu_type is not main.
		if(menu_type.equalsIgnoreCase("kh"))
		{
			back_url="list.html?modul_id=kh_da_listModul&next_type=menu&next_modul_id=kh&next_link_address=menu.html&fk_name=&fk_id=";
		}
		else if(menu_type.equalsIgnoreCase("ch"))
		{
			back_url="list.html?modul_id=jc_chda_listModul&next_type=menu&next_modul_id=kh&next_link_address=menu.html&fk_name=&fk_id=";
		}
		else
		{
			back_url="menu.html";
		}
		// The greeting's user name comes from a UserContext loaded from the userInfo array copied
		// into the session above.
		UserContext context = new UserContext();
		context.load((String[])request.getSession().getAttribute("userInfo"));
		
		sbr.append("<div data-role='header'  class='header_css' data-position='fixed' data-tap-toggle='false'>"+MobileController.lineBreak );
		if(menu_type.equalsIgnoreCase("main"))
		{
			//主菜单：按时段问候
			Calendar cal =Calendar.getInstance(); 
			// Greeting by hour of the server clock: 6 and 7 give 早上好, 8 to 10 上午好, 11 and 12 中午好,
			// 13 to 17 下午好, and every other hour, 0 to 5 included, 晚上好; at 12:30 the hour 12 falls
			// in the 11 to 13 range and gives 中午好.
			int hour = cal.get(Calendar.HOUR_OF_DAY); 
			sbr.append(""+(  (hour>=6 && hour<8)?"早上好":((hour>=8 && hour<11)?"上午好":(hour>=11 && hour<13)?"中午好":(hour>=13 && hour<18)?"下午好":"晚上好")   )+","+context.userName+""+MobileController.lineBreak );
		}
		else
		{
			sbr.append(  "<a href='"+back_url+"' rel='external' data-role='none' data-transition='slide' onclick='$.cookie(\"jdl_backurl_menutolist\", null)' data-direction='reverse'><img src='img/back.png'  class='ui-btn-left back_btn'></a>"+MobileController.lineBreak);
			// The title's ISO-8859-1 bytes are read back as UTF-8, turning a UTF-8 title that was
			// decoded as ISO-8859-1 back into its characters; display_title must be sent for
			// submenus, or getBytes throws NullPointerException.
			sbr.append(  new String(display_title.getBytes("iso8859_1"),"utf-8")  +MobileController.lineBreak );
		}
		
		sbr.append("</div>"+MobileController.lineBreak );
		
		sbr.append("<div class='menu'>"+MobileController.lineBreak );
		sbr.append("<ul >"+MobileController.lineBreak );
		// DbQuery.query returns the rows flattened into one array of 10 values per row in select
		// order: 0 id, 1 name, 2 group_name, 3 modul_id, 4 link_address, 5 next_type, 6
		// next_modul_id, 7 next_link_address, 8 fk_name, 9 icon. The loop steps by 10 and reads
		// these offsets.
		String menu_tree[] = DbQuery.query("select id,name,group_name,modul_id,link_address,next_type,next_modul_id,next_link_address,fk_name,icon from xt_menu_tree_m where group_name='"+StringUtil.escapeSql(menu_type)+"' order by id asc");
		for(int i=0;i<menu_tree.length;i+=10)
		{
			// Rows without modul_id are navigation entries shown to every user; rows with modul_id
			// appear only when AccessChecker.hasAccess grants that module.
			if(StringUtil.isEmpty(menu_tree[i+3]))
			{
				if(menu_tree[i+5].equalsIgnoreCase("menu"))
				{
					// Navigation rows link to next_link_address (column 7) with next_modul_id
					// (column 6) as menu_type, or as modul_id for modul rows; any other next_type
					// gives a dead link. The name goes through StringUtil.truncate with 3.
					sbr.append("<li><a href='"+menu_tree[i+7]+"?menu_type="+menu_tree[i+6]+"' data-transition='slide' rel='external' ><br><img src='img/"+menu_tree[i+9]+"' />"+StringUtil.truncate(menu_tree[i+1],3)+"</a></li>");
				}
				else if(menu_tree[i+5].equalsIgnoreCase("modul"))
				{
					sbr.append("<li><a href='"+menu_tree[i+7]+"?modul_id="+menu_tree[i+6]+"' data-transition='slide' rel='external' ><br><img src='img/"+menu_tree[i+9]+"' />"+StringUtil.truncate(menu_tree[i+1],3)+"</a></li>");
				}
				else
				{
					sbr.append("<li><a href='#' data-transition='slide' rel='external' ><br><img src='img/"+menu_tree[i+9]+"' />"+StringUtil.truncate(menu_tree[i+1],3)+"</a></li>");
				}			
			}
			else if(AccessChecker.hasAccess(request,menu_tree[i+3]))  //判断权限
			{
				// For a permitted module the client call depends on columns 5 and 8: next_type and
				// fk_name both set give menuToList, next_type without fk_name gives mainToList,
				// and no next_type gives toDetail with the next_* values and id taken from this
				// request instead of the row.
				if(!StringUtil.isEmpty(menu_tree[i+5]))
				{
					if(!StringUtil.isEmpty(menu_tree[i+8]))
					{
						// The last argument is the id this menu was opened with, passed through
						// from the request.
						sbr.append("<li><a href='#' onclick='menuToList(\""+menu_tree[i+3]+"\",\""+menu_tree[i+5]+"\",\""+menu_tree[i+6]+"\",\""+menu_tree[i+7]+"\",\""+menu_tree[i+8]+"\",\""+id+"\")'  data-transition='slide' rel='external' ><img src='img/"+menu_tree[i+9]+"' /><br>"+StringUtil.truncate(menu_tree[i+1],3)+"</a></li>");
					}
					else
					{
						sbr.append("<li><a href='#' onclick='mainToList(\""+menu_tree[i+3]+"\",\""+menu_tree[i+5]+"\",\""+menu_tree[i+6]+"\",\""+menu_tree[i+7]+"\",\""+menu_tree[i+8]+"\",\""+id+"\")'  data-transition='slide' rel='external' ><img src='img/"+menu_tree[i+9]+"' /><br>"+StringUtil.truncate(menu_tree[i+1],3)+"</a></li>");
					}																			
				}
				else
				{
					sbr.append("<li><a href='#' onclick='toDetail(\""+menu_tree[i+3]+"\",\""+next_type+"\",\""+next_modul_id+"\",\""+next_link_address+"\",\"\",\"\",\""+id+"\")'  data-transition='slide' rel='external' ><img src='img/"+menu_tree[i+9]+"' /><br>"+StringUtil.truncate(menu_tree[i+1],3)+"</a></li>");
				}
			}
		}		
		sbr.append("</ul>"+MobileController.lineBreak );
		sbr.append("</div>"+MobileController.lineBreak );	
		
		sbr.append("<div data-role='footer' style='footer_css' data-position='fixed'  data-tap-toggle='false'>"+MobileController.lineBreak );
		sbr.append("<div data-role='navbar'>"+MobileController.lineBreak );
		sbr.append("<ul>"+MobileController.lineBreak );
		sbr.append("  <li><a href='menu.html' data-icon='grid'  rel='external'>主菜单</a></li>"+MobileController.lineBreak );
		sbr.append("  <li><a href='settings.html' data-icon='gear'  rel='external'>设置</a></li>"+MobileController.lineBreak );		
		sbr.append("</ul>"+MobileController.lineBreak );
		sbr.append("</div>"+MobileController.lineBreak );
		sbr.append("</div>"+MobileController.lineBreak );
		out.write(sbr.toString());
		out.close();
	}
	

	/**
	 * 动态生成list
	 */
	public static void renderList(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		// Renders one page of five records of the module's table, newest id first, optionally
		// filtered by keyword and by a foreign key, with the first mobile-list column as each
		// item's title and the second as its subtitle.
		response.setHeader("Cache-Control","no-cache"); 
		response.setHeader("Pragma","no-cache"); 
		response.setContentType("text/html; charset=UTF-8");
		PrintWriter out = response.getWriter();
		StringBuffer sbr = new StringBuffer();
		String modul_id = request.getParameter("modul_id");
		String next_type = request.getParameter("next_type");
		String next_link_address = request.getParameter("next_link_address");
		String next_modul_id = request.getParameter("next_modul_id");
		String ip = request.getParameter("ip");
		// keyword defaults to an empty string so the later tests and the escaped value attribute
		// see a non-null value.
		String keyword = StringUtil.isEmpty(request.getParameter("keyword"))?"":request.getParameter("keyword");
		String operation = request.getParameter("operation");	
		String fk_name = request.getParameter("fk_name");	
		String fk_id = request.getParameter("fk_id");	
		String token = request.getParameter("token");
		if(getStoredSession(token) == null) {
			out.write("no_login");
			out.close();
			return;
		}	
		copySessionAttributes(request,getStoredSession(token));
		
		String backurl_maintolist = request.getParameter("back_url_maintolist");	
		String backurl_menutolist = request.getParameter("back_url_menutolist");	
		// back_url_menutolist wins over back_url_maintolist when both are sent; with neither, the
		// back link goes to menu.html.
		String back_url = StringUtil.isEmpty(backurl_menutolist)?backurl_maintolist:backurl_menutolist;	
		if(StringUtil.isEmpty(back_url))
		{
			back_url="menu.html";
		}
		// Takes the first list_icon of any menu row for this module; with no such row the [0]
		// index throws.
		String list_icon = DbQuery.query("select top 1 list_icon from xt_menu_tree_m where modul_id='"+StringUtil.escapeSql(modul_id)+"'")[0];
		// The module definition supplies the table key, and td.columns supplies the list, keyword
		// and display metadata used below.
		ModulDef obj_md = BillDefineCache.getModulDef(modul_id);	
		TableDefine td = TableDefCache.getTableDefine(obj_md.tableKey);
		
		ArrayList<ColumnInfo> cols = td.columns;
		String fields="";
		// An empty list_icon, or one without a comma, is used as one constant icon for every row;
		// otherwise it reads column,default and becomes a CASE, so photo,img/none.png gives case
		// when len(photo)=0 then 'img/none.png' else the ip parameter + '/upload/' + photo end.
		if(StringUtil.isEmpty(list_icon) || list_icon.indexOf(",")<0)
		{
			fields=fields+"'"+list_icon+"' icon_x909,";
		}
		else
		{
			String tmp[] = list_icon.split(",");
			fields=fields+"(case when len("+tmp[0]+")=0 then '"+tmp[1]+"' else '"+StringUtil.escapeSql(ip)+"/upload/'+"+tmp[0]+" end) icon_x909,";
		}
		
		ArrayList<Object> list_cols = new ArrayList<Object>();
		// Index 0 is a null placeholder for the icon column, so list_cols index k matches result
		// column k; get(1) is the first mobile-list column and get(2) the second, which the menu
		// and modul branches below require to exist.
		list_cols.add(null);//0表示icon
		String where_fk="";
		String where="";
		if(!StringUtil.isEmpty(fk_name))
		{
			// fk_name is resolved through findColumnName, which throws for a name that is not a
			// column of the table, and fk_id is escaped before quoting.
			where_fk=findColumnName(td,fk_name)+"='"+StringUtil.escapeSql(fk_id)+"'";
		}
		
		for(int i=0;i<cols.size();i++)
		{
			// Columns with mobileListFlag 1 are selected in definition order after the icon, and
			// each is also appended to list_cols at the matching position.
			if(cols.get(i).mobileListFlag.equalsIgnoreCase("1"))
			{
				fields=fields+cols.get(i).columnName+",";
				list_cols.add(cols.get(i));
			}
			// Each column with listKeywordFlag 1 adds one like condition followed by or; for
			// columns name and code the text ends as name like '%k%' or code like '%k%' or, and
			// the dangling or is cut below.
			if( (!StringUtil.isEmpty(keyword)) && cols.get(i).listKeywordFlag.equalsIgnoreCase("1"))
			{
				where = where+" "+cols.get(i).columnName+" like '%"+StringUtil.escapeSql(keyword)+"%' or";
			}
		}
		
		// lastIndexOf finds the or appended last, so the conditions stay joined by the earlier
		// ones.
		if(where.indexOf("or")>=0)
		{
			where=where.substring(0,where.lastIndexOf("or"));
		}
		
		// The foreign-key test is always required and the keyword conditions are grouped, giving
		// fk='1' and (a like ... or b like ...); either part alone is used without parentheses.
		if(!StringUtil.isEmpty(where_fk))
		{
			if(StringUtil.isEmpty(where))
			{
				where = where_fk;
			}
			else
			{
				where=where_fk+" and ("+where+")";
			}
		}
		if(!StringUtil.isEmpty(where))
		{
			where=" where "+where;
		}	
		
		// id is appended last, so it is the final value of every row.
		fields=fields+"id";
		PageNavigator obj_pn = new PageNavigator();
		obj_pn.pageSize=5;
		// Page is 1 when page is absent or operation is search, so a new search restarts at the
		// first page; otherwise page must parse as an integer, e.g. page=3 with
		// operation=next_page stays 3.
		obj_pn.currentPage = StringUtil.isEmpty(request.getParameter("page"))? 1 : ( (StringUtil.isEmpty(operation) || !operation.equalsIgnoreCase("search"))?Integer.parseInt(request.getParameter("page") ):1);	
		
		String sql = "select top "+"99999999"+" "+fields+" from "+td.tableName+" "+where+" order by id desc";
		
		// DbQuery.queryPage receives the whole statement plus the page number and size; as used
		// here, [0][0] is the total record count and [1] the page's flattened rows.
		String query_data[] = DbQuery.queryPage(sql,obj_pn.currentPage,obj_pn.pageSize)[1];//0表示totalsize,1表示data
		// queryPage is run a second time to read the total count, which decides the next-page
		// button below.
		obj_pn.recordCount = Integer.parseInt(DbQuery.queryPage(sql,obj_pn.currentPage,obj_pn.pageSize)[0][0]);
		
		sbr.append("<div data-role='header' class='header_css'  data-position='fixed'  data-tap-toggle='false'>"+MobileController.lineBreak );
		// back_url is attribute-escaped before it is placed in the href.
		sbr.append("<a href='"+StringUtil.escapeValue(back_url)+"' rel='external' data-role='none' data-transition='slide' data-direction='reverse'><img src='img/back.png'  class='ui-btn-left back_btn'></a>"+MobileController.lineBreak );		
		sbr.append(""+td.displayName+""+MobileController.lineBreak );
		// The add button targets the table's _addModul form and carries the next_* and fk values,
		// so the add form receives the same list context.
		sbr.append("<a href='#'  data-role='none' onclick='addData(\""+td.tableName+"_addModul\",\""+next_type+"\",\""+next_modul_id+"\",\""+next_link_address+"\",\""+fk_name+"\",\""+fk_id+"\");' data-transition='slide' class='ui-btn-right new_btn' rel='external'>新增</a>"+MobileController.lineBreak );
		// The search box keeps the current keyword, escaped for the value attribute; both search
		// controls call doIt with search_list.
		sbr.append("<div class='list_search_div'><input type='search' name='keyword' id='keyword' data-role='none' class='search_input'  placeholder='请输入搜索关键字...' value='"+StringUtil.escapeValue(keyword)+"' ><span class='search_js' onclick='doIt(\"search_list\")'>搜索</span><img src='img/search.png' class='search_btn' onclick='doIt(\"search_list\")'></div>"+MobileController.lineBreak );
		
		sbr.append("</div>"+MobileController.lineBreak );
		sbr.append("<div data-role='content'>"+MobileController.lineBreak );
		sbr.append("<ul id='data_list' data-role='listview'>"+MobileController.lineBreak );
		
		if(query_data.length>0)
		{
			// Each row takes one value more than the field list: for icon_x909,name,amount,id (4
			// parts) the stride is 5 and the first row starts at j=1, giving icon at 1, name at 2,
			// amount at 3 and id at 4; the next row starts at 6. So j is the icon, j+1 and j+2 the
			// two list columns, and j+parts-1 the id.
			for(int j=1;j<query_data.length;j+=fields.split(",").length+1)
			{
				// next_type must be sent when rows exist, or equalsIgnoreCase throws. menu links
				// go to next_link_address with the row id and first column as display_title, modul
				// rows call toDetail with the row id, and any other value gives plain items.
				if(next_type.equalsIgnoreCase("menu"))
				{
					// Code-typed items (030, 031, 032, 050, 051, 052) are shown through
					// CodeTable.getCodeLabel for their itemOptionSourceId; otherwise the second
					// column is formatted by column type, 2 passing the column's size to
					// formatNumber, 6 passing 0, and other types shown raw. The first column
					// follows the same code-label rule inline.
					if(!(((ColumnInfo)list_cols.get(2)).formItemType.equalsIgnoreCase("030")||((ColumnInfo)list_cols.get(2)).formItemType.equalsIgnoreCase("031")
										   ||((ColumnInfo)list_cols.get(2)).formItemType.equalsIgnoreCase("032")
										   ||((ColumnInfo)list_cols.get(2)).formItemType.equalsIgnoreCase("050")
										   ||((ColumnInfo)list_cols.get(2)).formItemType.equalsIgnoreCase("051")
										   ||((ColumnInfo)list_cols.get(2)).formItemType.equalsIgnoreCase("052")	   )
					   )
					{
						if( ((ColumnInfo)list_cols.get(2)).columnType.equalsIgnoreCase("2"))
						{
							// The link carries the record id and the raw first column as
							// display_title, which renderMenu re-decodes when it shows the title.
							sbr.append("<li class='style_list_li'><a href='"+next_link_address+"?menu_type="+next_modul_id+"&next_type="+next_type+"&next_modul_id="+next_modul_id+"&next_link_address="+next_link_address+"&id="+StringUtil.escapeValue(query_data[j+fields.split(",").length-1])+"&display_title="+StringUtil.escapeValue(query_data[j+1])+"' data-transition='slide' rel='external' ><img src='"+query_data[j]+"' class='ui-li-icon'>"+( ( ((ColumnInfo)list_cols.get(1)).formItemType.equalsIgnoreCase("030") || ((ColumnInfo)list_cols.get(1)).formItemType.equalsIgnoreCase("031") || ((ColumnInfo)list_cols.get(1)).formItemType.equalsIgnoreCase("032") 
									   		              || ((ColumnInfo)list_cols.get(1)).formItemType.equalsIgnoreCase("050") || ((ColumnInfo)list_cols.get(1)).formItemType.equalsIgnoreCase("051") || ((ColumnInfo)list_cols.get(1)).formItemType.equalsIgnoreCase("052") ) ? CodeTable.getCodeLabel(((ColumnInfo)list_cols.get(1)).itemOptionSourceId,query_data[j+1]) : query_data[j+1] )+"<p>"+((ColumnInfo)list_cols.get(2)).displayName+":"+NumberFormatUtil.formatNumber(query_data[j+2],((ColumnInfo)list_cols.get(2)).size)+"</p></a></li>"+MobileController.lineBreak );
						}
						else if( ((ColumnInfo)list_cols.get(2)).columnType.equalsIgnoreCase("6"))
						{
							sbr.append("<li class='style_list_li'><a href='"+next_link_address+"?menu_type="+next_modul_id+"&next_type="+next_type+"&next_modul_id="+next_modul_id+"&next_link_address="+next_link_address+"&id="+StringUtil.escapeValue(query_data[j+fields.split(",").length-1])+"&display_title="+StringUtil.escapeValue(query_data[j+1])+"' data-transition='slide' rel='external' ><img src='"+query_data[j]+"' class='ui-li-icon'>"+( ( ((ColumnInfo)list_cols.get(1)).formItemType.equalsIgnoreCase("030") || ((ColumnInfo)list_cols.get(1)).formItemType.equalsIgnoreCase("031") || ((ColumnInfo)list_cols.get(1)).formItemType.equalsIgnoreCase("032") 
									   || ((ColumnInfo)list_cols.get(1)).formItemType.equalsIgnoreCase("050") || ((ColumnInfo)list_cols.get(1)).formItemType.equalsIgnoreCase("051") || ((ColumnInfo)list_cols.get(1)).formItemType.equalsIgnoreCase("052") ) ? CodeTable.getCodeLabel(((ColumnInfo)list_cols.get(1)).itemOptionSourceId,query_data[j+1]) : query_data[j+1] )+"<p>"+((ColumnInfo)list_cols.get(2)).displayName+":"+NumberFormatUtil.formatNumber(query_data[j+2],0)+"</p></a></li>"+MobileController.lineBreak );
						}
						else
						{
							sbr.append("<li class='style_list_li'><a href='"+next_link_address+"?menu_type="+next_modul_id+"&next_type="+next_type+"&next_modul_id="+next_modul_id+"&next_link_address="+next_link_address+"&id="+StringUtil.escapeValue(query_data[j+fields.split(",").length-1])+"&display_title="+StringUtil.escapeValue(query_data[j+1])+"' data-transition='slide' rel='external' ><img src='"+query_data[j]+"' class='ui-li-icon'>"+(( ((ColumnInfo)list_cols.get(1)).formItemType.equalsIgnoreCase("030") || ((ColumnInfo)list_cols.get(1)).formItemType.equalsIgnoreCase("031") || ((ColumnInfo)list_cols.get(1)).formItemType.equalsIgnoreCase("032") 
									   || ((ColumnInfo)list_cols.get(1)).formItemType.equalsIgnoreCase("050") || ((ColumnInfo)list_cols.get(1)).formItemType.equalsIgnoreCase("051") || ((ColumnInfo)list_cols.get(1)).formItemType.equalsIgnoreCase("052") ) ? CodeTable.getCodeLabel(((ColumnInfo)list_cols.get(1)).itemOptionSourceId,query_data[j+1]) : query_data[j+1] )+"<p>"+((ColumnInfo)list_cols.get(2)).displayName+":"+query_data[j+2]+"</p></a></li>"+MobileController.lineBreak );
						}						
					}
					else
					{
						sbr.append("<li class='style_list_li'><a href='"+next_link_address+"?menu_type="+next_modul_id+"&next_type="+next_type+"&next_modul_id="+next_modul_id+"&next_link_address="+next_link_address+"&id="+StringUtil.escapeValue(query_data[j+fields.split(",").length-1])+"&display_title="+StringUtil.escapeValue(query_data[j+1])+"' data-transition='slide' rel='external' ><img src='"+query_data[j]+"' class='ui-li-icon'>"+((((ColumnInfo)list_cols.get(1)).formItemType.equalsIgnoreCase("030") || ((ColumnInfo)list_cols.get(1)).formItemType.equalsIgnoreCase("031") || ((ColumnInfo)list_cols.get(1)).formItemType.equalsIgnoreCase("032") 
									   || ((ColumnInfo)list_cols.get(1)).formItemType.equalsIgnoreCase("050") || ((ColumnInfo)list_cols.get(1)).formItemType.equalsIgnoreCase("051") || ((ColumnInfo)list_cols.get(1)).formItemType.equalsIgnoreCase("052"))? CodeTable.getCodeLabel(((ColumnInfo)list_cols.get(1)).itemOptionSourceId,query_data[j+1]) : query_data[j+1] )+"<p>"+((ColumnInfo)list_cols.get(2)).displayName+":"+CodeTable.getCodeLabel(((ColumnInfo)list_cols.get(2)).itemOptionSourceId,query_data[j+2])+"</p></a></li>"+MobileController.lineBreak );
					}					
				}
				else if(next_type.equalsIgnoreCase("modul"))
				{
					if(!(((ColumnInfo)list_cols.get(2)).formItemType.equalsIgnoreCase("030")||((ColumnInfo)list_cols.get(2)).formItemType.equalsIgnoreCase("031")
							||((ColumnInfo)list_cols.get(2)).formItemType.equalsIgnoreCase("032")
							||((ColumnInfo)list_cols.get(2)).formItemType.equalsIgnoreCase("050")
							||((ColumnInfo)list_cols.get(2)).formItemType.equalsIgnoreCase("051")
							||((ColumnInfo)list_cols.get(2)).formItemType.equalsIgnoreCase("052")))
					{
						if(((ColumnInfo)list_cols.get(2)).columnType.equalsIgnoreCase("2") )
						{
							// toDetail receives next_modul_id, next_type, next_modul_id again,
							// next_link_address, fk_name, fk_id and the row id last.
							sbr.append("<li class='style_list_li'><a href='#' onclick='toDetail(\""+next_modul_id+"\",\""+next_type+"\",\""+next_modul_id+"\",\""+next_link_address+"\",\""+fk_name+"\",\""+fk_id+"\",\""+query_data[j+fields.split(",").length-1]+"\")'  data-transition='slide' rel='external' ><img src='"+query_data[j]+"' class='ui-li-icon'>"+(( ((ColumnInfo)list_cols.get(1)).formItemType.equalsIgnoreCase("030") || ((ColumnInfo)list_cols.get(1)).formItemType.equalsIgnoreCase("031") || ((ColumnInfo)list_cols.get(1)).formItemType.equalsIgnoreCase("032") 
									   		                            || ((ColumnInfo)list_cols.get(1)).formItemType.equalsIgnoreCase("050") || ((ColumnInfo)list_cols.get(1)).formItemType.equalsIgnoreCase("051") || ((ColumnInfo)list_cols.get(1)).formItemType.equalsIgnoreCase("052") ) ? CodeTable.getCodeLabel(((ColumnInfo)list_cols.get(1)).itemOptionSourceId,query_data[j+1]) : query_data[j+1] )+"<p>"+((ColumnInfo)list_cols.get(2)).displayName+":"+NumberFormatUtil.formatNumber(query_data[j+2],((ColumnInfo)list_cols.get(2)).size)+"</p></a></li>"+MobileController.lineBreak );
						}
						else if(((ColumnInfo)list_cols.get(2)).columnType.equalsIgnoreCase("6"))
						{
							sbr.append("<li class='style_list_li'><a href='#' onclick='toDetail(\""+next_modul_id+"\",\""+next_type+"\",\""+next_modul_id+"\",\""+next_link_address+"\",\""+fk_name+"\",\""+fk_id+"\",\""+query_data[j+fields.split(",").length-1]+"\")'  data-transition='slide' rel='external' ><img src='"+query_data[j]+"' class='ui-li-icon'>"+(( ((ColumnInfo)list_cols.get(1)).formItemType.equalsIgnoreCase("030") || ((ColumnInfo)list_cols.get(1)).formItemType.equalsIgnoreCase("031") ||  ((ColumnInfo)list_cols.get(1)).formItemType.equalsIgnoreCase("032") 
									   		                               || ((ColumnInfo)list_cols.get(1)).formItemType.equalsIgnoreCase("050") || ((ColumnInfo)list_cols.get(1)).formItemType.equalsIgnoreCase("051") || ((ColumnInfo)list_cols.get(1)).formItemType.equalsIgnoreCase("052")) ? CodeTable.getCodeLabel(((ColumnInfo)list_cols.get(1)).itemOptionSourceId,query_data[j+1]) : query_data[j+1] )+"<p>"+((ColumnInfo)list_cols.get(2)).displayName+":"+NumberFormatUtil.formatNumber(query_data[j+2],0)+"</p></a></li>"+MobileController.lineBreak );
						}
						else
						{
							sbr.append("<li class='style_list_li'><a href='#' onclick='toDetail(\""+next_modul_id+"\",\""+next_type+"\",\""+next_modul_id+"\",\""+next_link_address+"\",\""+fk_name+"\",\""+fk_id+"\",\""+query_data[j+fields.split(",").length-1]+"\")'  data-transition='slide' rel='external' ><img src='"+query_data[j]+"' class='ui-li-icon'>"+(( ((ColumnInfo)list_cols.get(1)).formItemType.equalsIgnoreCase("030") || ((ColumnInfo)list_cols.get(1)).formItemType.equalsIgnoreCase("031") || ((ColumnInfo)list_cols.get(1)).formItemType.equalsIgnoreCase("032") 
									    		                            || ((ColumnInfo)list_cols.get(1)).formItemType.equalsIgnoreCase("050") || ((ColumnInfo)list_cols.get(1)).formItemType.equalsIgnoreCase("051") || ((ColumnInfo)list_cols.get(1)).formItemType.equalsIgnoreCase("052") ) ? CodeTable.getCodeLabel(((ColumnInfo)list_cols.get(1)).itemOptionSourceId,query_data[j+1]) : query_data[j+1] )+"<p>"+((ColumnInfo)list_cols.get(2)).displayName+":"+( ( ((ColumnInfo)list_cols.get(1)).formItemType.equalsIgnoreCase("030") || ((ColumnInfo)list_cols.get(1)).formItemType.equalsIgnoreCase("031") || ((ColumnInfo)list_cols.get(1)).formItemType.equalsIgnoreCase("032") 
									   		                              || ((ColumnInfo)list_cols.get(1)).formItemType.equalsIgnoreCase("050") || ((ColumnInfo)list_cols.get(1)).formItemType.equalsIgnoreCase("051") || ((ColumnInfo)list_cols.get(1)).formItemType.equalsIgnoreCase("052")) ? CodeTable.getCodeLabel(((ColumnInfo)list_cols.get(1)).itemOptionSourceId,query_data[j+2]) : query_data[j+2] )+"</p></a></li>"+MobileController.lineBreak );
						}
					}
					else
					{
						sbr.append("<li class='style_list_li'><a href='#' onclick='toDetail(\""+next_modul_id+"\",\""+next_type+"\",\""+next_modul_id+"\",\""+next_link_address+"\",\""+fk_name+"\",\""+fk_id+"\",\""+query_data[j+fields.split(",").length-1]+"\")'  data-transition='slide' rel='external' ><img src='"+query_data[j]+"' class='ui-li-icon'>"+(( ((ColumnInfo)list_cols.get(1)).formItemType.equalsIgnoreCase("030") || ((ColumnInfo)list_cols.get(1)).formItemType.equalsIgnoreCase("031") || ((ColumnInfo)list_cols.get(1)).formItemType.equalsIgnoreCase("032") 
								   		                       || ((ColumnInfo)list_cols.get(1)).formItemType.equalsIgnoreCase("050") || ((ColumnInfo)list_cols.get(1)).formItemType.equalsIgnoreCase("051") || ((ColumnInfo)list_cols.get(1)).formItemType.equalsIgnoreCase("052") ) ? CodeTable.getCodeLabel(((ColumnInfo)list_cols.get(1)).itemOptionSourceId,query_data[j+1]) : query_data[j+1] )+"<p>"+((ColumnInfo)list_cols.get(2)).displayName+":"+CodeTable.getCodeLabel(((ColumnInfo)list_cols.get(2)).itemOptionSourceId,query_data[j+2])+"</p></a></li>"+MobileController.lineBreak );
					}
				}
				else
				{
					// For any other next_type only the icon and the first column are shown, with
					// no target.
					sbr.append("<li class='style_list_li'><a href='#' data-transition='slide' rel='external' ><img src='"+query_data[j]+"' class='ui-li-icon'>"+(( ((ColumnInfo)list_cols.get(1)).formItemType.equalsIgnoreCase("030") || ((ColumnInfo)list_cols.get(1)).formItemType.equalsIgnoreCase("031") || ((ColumnInfo)list_cols.get(1)).formItemType.equalsIgnoreCase("032") 
					   		                 || ((ColumnInfo)list_cols.get(1)).formItemType.equalsIgnoreCase("050") || ((ColumnInfo)list_cols.get(1)).formItemType.equalsIgnoreCase("051") || ((ColumnInfo)list_cols.get(1)).formItemType.equalsIgnoreCase("052") ) ? CodeTable.getCodeLabel(((ColumnInfo)list_cols.get(1)).itemOptionSourceId,query_data[j+1]) : query_data[j+1] )+"</a></li>"+MobileController.lineBreak );
				}
			}
		}
		else
		{
			// With no rows on this page a single placeholder item naming the table is shown
			// instead.
			sbr.append("<li class='style_list_li_none'>暂无"+td.displayName+"</li>"+MobileController.lineBreak );
		}
		sbr.append("</ul>\t"+MobileController.lineBreak );
		if(!StringUtil.isEmpty(operation))
		{
			operation.equalsIgnoreCase("next_page");
		}
		// spage holds the next page number for the following next_page request, e.g. 3 after page
		// 2.
		sbr.append(	"<input type='hidden' name='spage' id='spage' value='"+(obj_pn.currentPage+1)+"'>"+MobileController.lineBreak );
		sbr.append(	"<input type='hidden' name='operation' id='operation'>"+MobileController.lineBreak );	
		// The button appears only while records remain after this page: with 12 records page 2
		// shows it (5*2=10<12) and page 3 does not (15>=12).
		if(obj_pn.pageSize*obj_pn.currentPage < obj_pn.recordCount)
		{
			sbr.append(	"<br><button onclick='doIt(\"next_page\")'   class='form_submit_btn' data-role='none' >点击加载下一页</button>"+MobileController.lineBreak );
		}
		
		sbr.append("</div>"+MobileController.lineBreak );
		sbr.append("<br><br><br>"+MobileController.lineBreak );
		
		sbr.append("<div data-role='footer' style='footer_css' data-position='fixed' data-tap-toggle='false'>"+MobileController.lineBreak );
		sbr.append("<div data-role='navbar'>"+MobileController.lineBreak );
		sbr.append("<ul>"+MobileController.lineBreak );
		sbr.append("  <li><a href='menu.html' data-icon='grid'  rel='external'>主菜单</a></li>"+MobileController.lineBreak );
		sbr.append("  <li><a href='settings.html' data-icon='gear'  rel='external'>设置</a></li>"+MobileController.lineBreak );		
		sbr.append("</ul>"+MobileController.lineBreak );
		sbr.append("</div>"+MobileController.lineBreak );
		sbr.append("</div>"+MobileController.lineBreak );
		
		out.write(sbr.toString());
		out.close();
	}	
	/**
	 * 动态生成detail
	 */
	public static void renderDetail(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		// Shows one record of the module's table as label and value lines, with a navbar whose
		// sub-table, approve, cancel-approval, modify and delete entries depend on the user's
		// module permissions; an unknown id gets a plain notice instead.
		response.setHeader("Cache-Control","no-cache"); 
		response.setHeader("Pragma","no-cache"); 
		response.setContentType("text/html; charset=UTF-8");
		PrintWriter out = response.getWriter();
		StringBuffer sbr = new StringBuffer();
		String next_type = request.getParameter("next_type");
		String next_modul_id = request.getParameter("next_modul_id");
		String next_link_address = request.getParameter("next_link_address");
		String modul_id = request.getParameter("modul_id");
		String fk_name = request.getParameter("fk_name");	
		String fk_id = request.getParameter("fk_id");	
        String id = request.getParameter("id");
        
        String token = request.getParameter("token");
		if(getStoredSession(token) == null) {
			out.write("no_login");
			out.close();
			return;
		}	
		copySessionAttributes(request,getStoredSession(token));
        String back_url = request.getParameter("back_url");		
        if(StringUtil.isEmpty(back_url))
        {
        	back_url="menu.html";
        }
        
        ModulDef obj_md = BillDefineCache.getModulDef(modul_id);
		// The form definition supplies subAreas; only the first sub area is used for the sub-table
		// tab.
		BillForm  obj_form = FormCache.getForm(obj_md.formName);

		TableDefine obj_td = TableDefCache.getTableDefine(obj_md.tableKey);
		ArrayList<ColumnInfo> cols = obj_td.columns;

		String fields="";
		String labels="";
		String query_data[];
		HashMap<String,ColumnInfo> map = null;
		// The first query only tests that the id exists; query_data is then reused for shzt and
		// for the field values.
		query_data = DbQuery.query("select id from "+obj_td.tableName+" where id='"+StringUtil.escapeSql(id)+"'");
		if(query_data==null || query_data.length==0)
		{
			out.write("温馨提示:查无此详情");		
			out.close();
			return;
		}
		else
		{		
			String master_flag="";
			// master_flag stays empty for tables without approvalFlag 1, which hides both approval
			// buttons and the approved marker; otherwise shzt 1 gives 1 and any other value 0.
			if(obj_td.approvalFlag.equalsIgnoreCase("1"))
			{
				// shzt is read only for tables that carry the approval flag.
				query_data = DbQuery.query("select shzt from "+obj_td.tableName+" where id='"+StringUtil.escapeSql(id)+"'");
				
				if(query_data[0].equalsIgnoreCase("1"))
				{
					master_flag="1";//已审核
				}
				else
				{
					master_flag="0";//未审核
				}				
			}			
			
			map = new HashMap<String, ColumnInfo>(0);
			// Collects columns flagged detailFlag 1 and not hidden, skipping id; the map is keyed
			// by display name, so when two such columns share a display name the later column's
			// metadata is used for both labels.
			for(int m=0;m<cols.size();m++)
			{				
				if(cols.get(m).columnName.equalsIgnoreCase("id"))
				{
					continue;
				}
				if(cols.get(m).detailFlag.equalsIgnoreCase("1") && !cols.get(m).hiddenFlag.equalsIgnoreCase("1"))
				{		
					fields=fields+cols.get(m).columnName+",";
					labels=labels+cols.get(m).displayName+",";
					map.put(cols.get(m).displayName , cols.get(m));					
				}
			}			
			
			// The trailing comma of each list is cut; with no detail columns both stay empty.
			if(!StringUtil.isEmpty(fields))
			{
				fields=fields.substring(0, fields.length()-1);
			}
			if(!StringUtil.isEmpty(labels))
			{
				labels=labels.substring(0, labels.length()-1);
			}			
			// field_labels[i] matches query_data[i] because fields and labels grow in the same
			// order and the query returns one row.
			String field_labels[] = labels.split(",");
			
			query_data = DbQuery.query("select "+fields+" from "+obj_td.tableName+" where id='"+StringUtil.escapeSql(id)+"'");
			
			sbr.append("<div data-role='header'class='header_css'  data-position='fixed'>"+MobileController.lineBreak );
			sbr.append("<a href='"+StringUtil.escapeValue(back_url)+"' rel='external' data-role='none' ><img src='img/back.png'  class='ui-btn-left back_btn'></a>"+MobileController.lineBreak );
			sbr.append(	"\t详情"+MobileController.lineBreak );
			//如果有修改、删除、审核权限或有从表
			if(AccessChecker.hasAccess(request,obj_td.tableName+"_modifyModul")||AccessChecker.hasAccess(request,obj_td.tableName+"_deleteModul") || AccessChecker.hasAccess(request,obj_td.tableName+"_qishenModul") || AccessChecker.hasAccess(request,obj_td.tableName+"_shenheModul") || obj_form.subAreas.length>0 )
			{
				// The navbar is opened only when at least one entry can appear: a sub area, or any
				// of the modify, delete, qishen and shenhe module permissions.
				sbr.append("\t<div data-role='navbar'>"+MobileController.lineBreak );
				sbr.append(" \t<ul >"+MobileController.lineBreak );
				if(obj_form.subAreas.length>0)	//有从表
				{
					// The tab shows the sub table's label, shortened to 明细 when it contains that
					// word, and opens detail_mx.html with this module's _detailModul and the
					// record id.
					String tmp = TableDefCache.getTableLabel(obj_form.subAreas[0].tableName);
					if(tmp.indexOf("明细")>=0)
					{
						tmp="明细";
					}					
					sbr.append("\t\t\t<li><a href='#' onclick='goSubDetail(\"detail_mx.html?modul_id="+obj_td.tableName+"_detailModul&id="+id+"\")' rel='external'>"+tmp+"</a></li>"+MobileController.lineBreak );
				}
				// Approve and cancel-approval exclude each other: an approved record can offer
				// only cancel, given _qishenModul, and an unapproved one only approve, given
				// _shenheModul.
				if(!StringUtil.isEmpty(master_flag))
				{
					if(master_flag.equalsIgnoreCase("1"))
			        {
						//取消审核权限
						if(AccessChecker.hasAccess(request,obj_td.tableName+"_qishenModul"))
						{
							// The approval and delete calls pass the module name, id and table
							// name, then next_type, next_modul_id, next_link_address, fk_name and
							// fk_id.
							sbr.append("    \t\t<li><a href='#' onclick='qxshenheData(\""+obj_td.tableName+"_qishenModul\",\""+id+"\",\""+obj_td.tableName+"\",\""+next_type+"\",\""+next_modul_id+"\",\""+next_link_address+"\",\""+fk_name+"\",\""+fk_id+"\");' data-transition='slide'>取消审核</a></li>"+MobileController.lineBreak );
						}
			        }
			        else
			        {
			        	//审核权限
			        	if(AccessChecker.hasAccess(request,obj_td.tableName+"_shenheModul"))
			        	{
			        		sbr.append("    \t\t<li><a href='#' onclick='shenheData(\""+obj_td.tableName+"_shenheModul\",\""+id+"\",\""+obj_td.tableName+"\",\""+next_type+"\",\""+next_modul_id+"\",\""+next_link_address+"\",\""+fk_name+"\",\""+fk_id+"\");' data-transition='slide'>审核</a></li>"+MobileController.lineBreak );
			        	}			        
			        }
				}			
				//修改权限
				if(AccessChecker.hasAccess(request,obj_td.tableName+"_modifyModul"))
				{
					// The modify call passes the list context first and the id last, unlike the
					// approval and delete calls, which pass the id second.
					sbr.append("\t\t\t<li ><a href='#' onclick='eidtData(\""+obj_td.tableName+"_modifyModul\",\""+next_type+"\",\""+next_modul_id+"\",\""+next_link_address+"\",\""+fk_name+"\",\""+fk_id+"\",\""+id+"\")' data-transition='slide' rel='external'>修改</a></li>"+MobileController.lineBreak );
				}
				//删除权限
				if(AccessChecker.hasAccess(request,obj_td.tableName+"_deleteModul"))
				{
					sbr.append("    \t\t<li><a href='#' onclick='deleteData(\""+obj_td.tableName+"_deleteModul\",\""+id+"\",\""+obj_td.tableName+"\",\""+next_type+"\",\""+next_modul_id+"\",\""+next_link_address+"\",\""+fk_name+"\",\""+fk_id+"\");' data-transition='slide'>删除</a></li>"+MobileController.lineBreak );
				}				
				sbr.append(" \t</ul>"+MobileController.lineBreak );
				sbr.append("\t</div>"+MobileController.lineBreak );
			}
			
			sbr.append(	"</div>"+MobileController.lineBreak );
			sbr.append( "<div data-role='content' >"+MobileController.lineBreak );
			// An approved record adds the shen_css element before the field list.
			if(!StringUtil.isEmpty(master_flag) )
			{
				if( master_flag.equalsIgnoreCase("1"))
				{
					sbr.append( "         <div class='shen_css'/>"+MobileController.lineBreak );
				}
			}
						
			sbr.append( "         <div class='ui-content'>"+MobileController.lineBreak );
			sbr.append( "             <ul data-role='listview' class='form_list'>"+MobileController.lineBreak );
			
			// Each value is rendered by its column's metadata: code-typed items as code labels,
			// column type 2 through formatNumber with the column's size, type 6 with 0, and
			// anything else raw.
			for(int i=0;i<field_labels.length;i++)
			{
				if(map.get(field_labels[i]).formItemType.equalsIgnoreCase("030") || map.get(field_labels[i]).formItemType.equalsIgnoreCase("031") || map.get(field_labels[i]).formItemType.equalsIgnoreCase("032") 
				     || map.get(field_labels[i]).formItemType.equalsIgnoreCase("050") || map.get(field_labels[i]).formItemType.equalsIgnoreCase("051") || map.get(field_labels[i]).formItemType.equalsIgnoreCase("052")   )
				{
					sbr.append( "               <li  class='detail_li'><font color=#0063BA>"+field_labels[i]+"：</font>"+  CodeTable.getCodeLabel(map.get(field_labels[i]).itemOptionSourceId,query_data[i])   +"</li>"+MobileController.lineBreak );
				}
				else
				{
					if(map.get(field_labels[i]).columnType.equalsIgnoreCase("2"))
					{
						sbr.append( "               <li  class='detail_li'><font color=#0063BA>"+field_labels[i]+"：</font>"+ NumberFormatUtil.formatNumber(query_data[i],map.get(field_labels[i]).size) +"</li>"+MobileController.lineBreak );
					}
					else if(map.get(field_labels[i]).columnType.equalsIgnoreCase("6"))
					{
						sbr.append( "               <li  class='detail_li'><font color=#0063BA>"+field_labels[i]+"：</font>"+ NumberFormatUtil.formatNumber(query_data[i],0) +"</li>"+MobileController.lineBreak );
					}
					else
					{
						sbr.append( "               <li  class='detail_li' ><font color=#0063BA>"+field_labels[i]+"：</font>"+query_data[i]+"</li>"+MobileController.lineBreak );
					}					
				}
			}
			sbr.append( "   \t\t\t</ul>"+MobileController.lineBreak );
			sbr.append( " \t\t</div>  "+MobileController.lineBreak );		
			
			sbr.append( "</div>"+MobileController.lineBreak );
			
			out.write(sbr.toString());
			out.close();
		}		
	}	
	/**
	 * 动态生成从表明细记录
	 */
	public static void renderRecordView(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		// Lists every sub-table row linked to the given main id, with no paging; the sub table is
		// the first sub area of the module's form and the link column comes from
		// TableRelationCache for the main and sub tables.
		response.setHeader("Cache-Control","no-cache"); 
		response.setHeader("Pragma","no-cache"); 
		response.setContentType("text/html; charset=UTF-8");
		PrintWriter out = response.getWriter();
		StringBuffer sbr = new StringBuffer();
		String modul_id = request.getParameter("modul_id");
		String id = request.getParameter("id");
		
		String token = request.getParameter("token");
		if(getStoredSession(token) == null) {
			out.write("no_login");
			out.close();
			return;
		}	
		copySessionAttributes(request,getStoredSession(token));
		
		ModulDef obj_md = BillDefineCache.getModulDef(modul_id);
		BillForm obj_form = FormCache.getForm(obj_md.formName);
		// The back link returns to detail.html for the same module and id.
		TableDefine obj_td = TableDefCache.getTableDefine(obj_form.subAreas[0].tableName);
		ArrayList<ColumnInfo> cols = obj_td.columns;
		String fields="";
		String labels="";
		String query_data[];
		HashMap<String,ColumnInfo> map = new HashMap<String, ColumnInfo>(0);
		for(int m=0;m<cols.size();m++)
		{					
			if(cols.get(m).detailFlag.equalsIgnoreCase("1") && !cols.get(m).hiddenFlag.equalsIgnoreCase("1"))
			{		
				fields=fields+cols.get(m).columnName+",";
				labels=labels+cols.get(m).displayName+",";
				map.put(cols.get(m).displayName , cols.get(m));					
			}
		}
		// Appending id to both lists keeps them the same length, so each row is
		// field_labels.length values wide and query_data[i+j] is column j of the row starting at
		// i; with 3 detail columns rows start at 0, 4 and 8.
		String field_labels[] = (labels+"id").split(",");
		fields = fields+"id";//加上id
		// Rows are selected where the link column equals the escaped main id.
		query_data = DbQuery.query("select "+fields+" from "+obj_td.tableName+" where "+TableRelationCache.getRelatedColumn(obj_form.mainArea.tableName,obj_td.tableName)+"='"+StringUtil.escapeSql(id)+"'");
		
		sbr.append("<div data-role='header' class='header_css'  data-position='fixed'>"+MobileController.lineBreak );
		sbr.append("<a href='detail.html?modul_id="+modul_id+"&id="+id+"' rel='external' data-role='none' ><img src='img/back.png'  class='ui-btn-left back_btn'></a>"+MobileController.lineBreak );
		sbr.append(""+obj_td.displayName+""+MobileController.lineBreak );
	
		sbr.append(	"</div>"+MobileController.lineBreak );
		sbr.append( "<div data-role='content' >"+MobileController.lineBreak );								
		sbr.append( "         <div class='ui-content'>"+MobileController.lineBreak );
		sbr.append( "             <ul data-role='listview'>"+MobileController.lineBreak );
		
		for(int i=0;i<query_data.length;i+=field_labels.length)
		{
			sbr.append( "               <li>");
			for(int j=0;j<field_labels.length;j++)
			{		
				// Skips the appended id value; a detail column whose display name is id, in any
				// case, is skipped as well.
				if(field_labels[j].equalsIgnoreCase("id"))
				{
					continue;
				}
				if(map.get(field_labels[j]).formItemType.equalsIgnoreCase("030") || map.get(field_labels[j]).formItemType.equalsIgnoreCase("031") || map.get(field_labels[j]).formItemType.equalsIgnoreCase("032") 
				        || map.get(field_labels[j]).formItemType.equalsIgnoreCase("050") || map.get(field_labels[j]).formItemType.equalsIgnoreCase("051") || map.get(field_labels[j]).formItemType.equalsIgnoreCase("052") )
				{
					sbr.append( "               <p><font style='font-weight:bold;color:#0063BA;'>"+field_labels[j]+":</font>"+ CodeTable.getCodeLabel(map.get(field_labels[j]).itemOptionSourceId,query_data[i+j])  +"</p>"+MobileController.lineBreak );		
				}
				else
				{			
					if(map.get(field_labels[j]).columnType.equalsIgnoreCase("2") )
					{
						sbr.append( "               <p><font style='font-weight:bold;color:#0063BA;'>"+field_labels[j]+":</font>"+ NumberFormatUtil.formatNumber(query_data[i+j], map.get(field_labels[j]).size) +"</p>"+MobileController.lineBreak );
					}
					else if(map.get(field_labels[j]).columnType.equalsIgnoreCase("6"))
					{
						sbr.append( "               <p><font style='font-weight:bold;color:#0063BA;'>"+field_labels[j]+":</font>"+ NumberFormatUtil.formatNumber(query_data[i+j],0) +"</p>"+MobileController.lineBreak );
					}
					else
					{
						sbr.append( "               <p><font style='font-weight:bold;color:#0063BA;'>"+field_labels[j]+":</font>"+query_data[i+j]+"</p>"+MobileController.lineBreak );
					}
				}
			}
			sbr.append( "               </li>"+MobileController.lineBreak );
		}
		
		sbr.append( "   \t\t\t</ul>"+MobileController.lineBreak );
		sbr.append( " \t\t</div>  "+MobileController.lineBreak );		
		
		sbr.append( "</div>"+MobileController.lineBreak );
		out.write(sbr.toString());
		out.close();
	}
	
	/**
	 * 动态生成add
	 */
	public static void renderAddForm(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		// Builds the add form as a parenthesised literal with three parts: main holds the header,
		// optional tabs and the main form; sub holds a separate form for one detail row when the
		// form has a sub area; calculate_js holds the formula script.
		response.setHeader("Cache-Control","no-cache"); 
		response.setHeader("Pragma","no-cache"); 
		response.setContentType("text/html; charset=UTF-8");		
		PrintWriter out = response.getWriter();
		StringBuffer sbr = new StringBuffer();
		StringBuffer sbr_sub = new StringBuffer();
		String next_type = request.getParameter("next_type");
		String next_modul_id = request.getParameter("next_modul_id");
		String next_link_address = request.getParameter("next_link_address");
		String modul_id = request.getParameter("modul_id");
		String fk_name = request.getParameter("fk_name");	
		String fk_id = request.getParameter("fk_id");
		
		String back_url = request.getParameter("back_url");
		
		String token = request.getParameter("token");
		if(getStoredSession(token) == null) {
			out.write("no_login");
			out.close();
			return;
		}	
		copySessionAttributes(request,getStoredSession(token));
		
		ModulDef obj_md = BillDefineCache.getModulDef(modul_id);		
		BillForm  obj_form = FormCache.getForm(obj_md.formName);
		TableDefine obj_td = TableDefCache.getTableDefine(obj_md.tableKey);
		
		// A new list around obj_td.columns lets cols.set replace entries without changing the list
		// TableDefCache holds.
		ArrayList<ColumnInfo> cols = new ArrayList<ColumnInfo>(obj_td.columns);
		String a_record="";
		
		sbr.append("<div data-role='header'  class='header_css'>"+MobileController.lineBreak );
		sbr.append("<a href='"+StringUtil.escapeValue(back_url)+"'  rel='external' data-role='none'><img src='img/back.png'  class='ui-btn-left back_btn'></a>"+MobileController.lineBreak );
		sbr.append("新增"+obj_td.displayName+MobileController.lineBreak );
		sbr.append(" <a href='#' id='btn_submit' data-role='none'  class='ui-btn-right new_btn'>保存</a>"+MobileController.lineBreak );
		sbr.append("</div>"+MobileController.lineBreak );
		//表单信息
		sbr.append("<div data-role='content' >"+MobileController.lineBreak );
		sbr.append("     <div data-role='tabs'>"+MobileController.lineBreak );
		// With a sub area the page gets two tabs, #one for the main fields and #two for the detail
		// rows, the second titled with the sub table's display name.
		if(obj_form.subAreas.length>0)
		{
			sbr.append("  <div data-role='navbar'>"+MobileController.lineBreak );
			sbr.append("   <ul>"+MobileController.lineBreak );
			sbr.append("     <li><a href='#one' data-theme='a' data-ajax='false' data-transition='slide'>基本信息</a></li>"+MobileController.lineBreak );
			sbr.append("      <li><a href='#two' data-theme='a' data-ajax='false' data-transition='slide'>"+TableDefCache.getTableDefine(obj_form.subAreas[0].tableName).displayName +"</a></li>"+MobileController.lineBreak );
			sbr.append("    </ul>"+MobileController.lineBreak );
			sbr.append("  </div>"+MobileController.lineBreak );
		}
		
		// Hidden inputs repeat the table name and the list context from the request so these
		// values are part of from1.
		sbr.append("<form name='from1' id='from1'>"+MobileController.lineBreak );
		sbr.append("  <input type='hidden' name='table_name' id='table_name' value='"+obj_td.tableName+"'>"+MobileController.lineBreak );
		sbr.append("  <input type='hidden' name='next_type' id='next_type' value='"+next_type+"'>"+MobileController.lineBreak );	
		sbr.append("  <input type='hidden' name='next_modul_id' id='next_modul_id' value='"+next_modul_id+"'>"+MobileController.lineBreak );
		sbr.append("  <input type='hidden' name='next_link_address' id='next_link_address' value='"+next_link_address+"'>"+MobileController.lineBreak );
		sbr.append("  <input type='hidden' name='fk_name' id='fk_name' value='"+fk_name+"'>"+MobileController.lineBreak );	
		sbr.append("  <input type='hidden' name='fk_id' id='fk_id' value='"+fk_id+"'>"+MobileController.lineBreak );
		sbr.append("  <input type='hidden' name='sub_content' id='sub_content'>"+MobileController.lineBreak );
		sbr.append("  <input type='hidden' name='sub_content_display' id='sub_content_display'>"+MobileController.lineBreak );
		sbr.append("  <div id='one' class='ui-content'>"+MobileController.lineBreak );		
		sbr.append("    <ul data-role='listview' class='form_list'>"+MobileController.lineBreak );
		// Keyword defaults such as getuserid are resolved against this UserContext, loaded from
		// the copied userInfo.
		UserContext uc = new UserContext();
		uc.load((String[])request.getSession().getAttribute("userInfo"));
		
		for(int i=0;i<cols.size();i++)
		{
			if(!StringUtil.isEmpty(cols.get(i).defaultValue))
			{
				// The entry is replaced by the object copyColumn returns before defaultValue is
				// overwritten with its resolved value, and that object is what cols holds from now
				// on.
				cols.set(i,obj_td.copyColumn(cols.get(i).columnName));
				cols.get(i).defaultValue = getDefaultValue(uc,cols.get(i));
			}
			// Fields flagged for mobile add and not hidden become visible controls with an empty
			// value, so buildFieldHtml falls back to the resolved default; every other column, id
			// included, becomes a hidden input carrying its default.
			if(cols.get(i).mobileAddFlag.equalsIgnoreCase("1") && (!cols.get(i).hiddenFlag.equalsIgnoreCase("1")))
			{
				sbr.append("      <li class='add_form_list_li'>"+buildFieldHtml("add",false,obj_form,cols.get(i),"",request)+"</li>");
			}
			else
			{
				a_record = a_record + buildHiddenInput(false,cols.get(i),obj_form,cols.get(i).defaultValue)+MobileController.lineBreak ;
			}
		}
		sbr.append("   </ul>"+MobileController.lineBreak );
		sbr.append("  </div> "+MobileController.lineBreak );
		// The hidden inputs are placed after the list but before the form closes, so they belong
		// to from1.
		sbr.append(a_record);
		sbr.append("</form>"+MobileController.lineBreak );
		
		//从表记录
		if(obj_form.subAreas.length>0)
		{
			sbr.append("  <div id='two' class='ui-content'>"+MobileController.lineBreak );
			// The add-detail link opens #add_sub_page as a dialog, the sub form built below
			// supplies its fields, and sub_list starts empty.
			sbr.append("  <a href='#add_sub_page'  class='add_sub_btn' data-role='none' id='add_sub_btn' data-rel='dialog'>添加"+TableDefCache.getTableDefine(obj_form.subAreas[0].tableName).displayName+"</a>"+MobileController.lineBreak );
			sbr.append("    <ul id='sub_list'  data-role='listview'  data-inset='true' class='sub_form_list'></ul>"+MobileController.lineBreak );
			sbr.append("  </div>"+MobileController.lineBreak );
		}
		sbr.append("   </div>"+MobileController.lineBreak );
		sbr.append(" </div>"+MobileController.lineBreak );
		
		if(obj_form.subAreas.length>0)
		{
			TableDefine from_sub = TableDefCache.getTableDefine(obj_form.subAreas[0].tableName);
			ArrayList<ColumnInfo> subCols = new ArrayList<ColumnInfo>(from_sub.columns);
			String sub_record="";
			// The sub form is kept in its own buffer with its own save button and is returned as
			// sub in the reply.
			sbr_sub.append("<form name='sub_form' id='sub_form'>"+MobileController.lineBreak );
			sbr_sub.append("<div data-role='header' class='sub_header_css'>"+MobileController.lineBreak );
			sbr_sub.append("新增"+TableDefCache.getTableDefine(obj_form.subAreas[0].tableName).displayName+MobileController.lineBreak );
			sbr_sub.append(" <a href='#' id='btn_sub_submit' data-role='none'  class='ui-btn-right new_btn'>保存</a>"+MobileController.lineBreak );
			sbr_sub.append("</div>"+MobileController.lineBreak );
			sbr_sub.append("<div data-role='content' >"+MobileController.lineBreak );
			sbr_sub.append("    <ul data-role='listview' id='sub_list_view' class='form_list'>"+MobileController.lineBreak );
			
			for(int i=0;i<subCols.size();i++)
			{
				if(!StringUtil.isEmpty(subCols.get(i).defaultValue))
				{
					subCols.set(i,from_sub.copyColumn(subCols.get(i).columnName));
					subCols.get(i).defaultValue = getDefaultValue(uc,subCols.get(i));
				}
				
				if(subCols.get(i).mobileAddFlag.equalsIgnoreCase("1") && (!subCols.get(i).hiddenFlag.equalsIgnoreCase("1")))
				{
					sbr_sub.append("      <li  class='add_form_list_li'>"+buildFieldHtml("add",true,obj_form,subCols.get(i),"",request)+"</li>");
				}
				else
				{
					// Hidden sub inputs call getDefaultValue again; a value already resolved above
					// comes back unchanged unless it is itself a keyword.
					sub_record=sub_record+buildHiddenInput(true,subCols.get(i),obj_form,getDefaultValue(uc,subCols.get(i)))+MobileController.lineBreak;
				}
			}			
			sbr_sub.append("   </ul>"+MobileController.lineBreak );
			sbr_sub.append("</div>"+MobileController.lineBreak );
			sbr_sub.append(sub_record);
			sbr_sub.append("</form>"+MobileController.lineBreak );
		}
		
		// main and sub are jsEscaped here, while buildCalcScript escapes its own result, so
		// calculate_js is inserted as returned.
		out.print( "({main:'"+StringUtil.jsEscape(sbr.toString())+"',sub:'"+StringUtil.jsEscape(sbr_sub.toString())+"',calculate_js:'"+buildCalcScript(obj_form)+"'})" );
		out.close();
	}	
	
	/**
	 * 增加数据的处理
	 */
	public static void insertRecord( HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		// Inserts one main record and its detail rows in a single batch: main fields come from
		// data keyed tablePrefix_column, detail rows from sub_content, and ExtraSqlBuilder may add
		// statements for operation 0. Replies ok once DbExecutor.execute returns.
		response.setHeader("Cache-Control","no-cache"); 
		response.setHeader("Pragma","no-cache"); 
		response.setContentType("text/html; charset=UTF-8");
		PrintWriter out = response.getWriter();
		String data = request.getParameter("data");
		
		String token = request.getParameter("token");
		if(getStoredSession(token) == null) {
			out.write("no_login");
			out.close();
			return;
		}	
		copySessionAttributes(request,getStoredSession(token));
		
		HashMap<String,String>map =	StringUtil.parseDataMap(data);//map中 包括主表字段与从表sub_content
		
		String modul_id = request.getParameter("modul_id");
		ModulDef obj_md = BillDefineCache.getModulDef(modul_id);
		BillForm obj_form = FormCache.getForm(obj_md.formName);
		TableDefine obj_td = TableDefCache.getTableDefine(obj_md.tableKey);
		ArrayList<ColumnInfo> cols =obj_td.columns;
		
		String main_sql_declare = "";
		// fields starts with id and the value list with the quoted sequence; each later column
		// appends one name and one value, keeping both lists aligned.
		String fields = "id";
		
		// sequence is the new main id; every detail row receives it in the link column, which ties
		// the rows to this record.
		String sequence = StringUtil.newId();		
		
		String m_values_str="'"+sequence+"'";	
		
		for(int i=0;i<cols.size();i++)
		{
			if(cols.get(i).columnName.equalsIgnoreCase("id"))
			{
				continue;
			}
			fields = fields + ","+cols.get(i).columnName;			
			// Item type 010 takes its value from the getDJH procedure: a declare and exec pair for
			// @djh is queued before the insert, and the column receives @djh.
			if(cols.get(i).formItemType.equalsIgnoreCase("010"))
			{				
				//单据号
				main_sql_declare = main_sql_declare+"declare @djh varchar(255) exec getDJH '"+cols.get(i).itemNoSourceId+"',@djh output"+MobileController.lineBreak;
				m_values_str=m_values_str+","+"@djh";
			}
			else
			{				
				// Values come from the key tablePrefix_column, e.g. prefix m and column qty give
				// m_qty. Present numeric values (types 2 and 6) go through sqlNumber, others are
				// escaped and quoted; values StringUtil.isEmpty rejects become 0 or an empty
				// string.
				if(!StringUtil.isEmpty(map.get(obj_form.mainArea.tablePrefix+"_"+cols.get(i).columnName)))
				{
					if(cols.get(i).columnType.equalsIgnoreCase("2") || cols.get(i).columnType.equalsIgnoreCase("6"))
					{
						m_values_str=m_values_str+","+sqlNumber(map.get(obj_form.mainArea.tablePrefix+"_"+cols.get(i).columnName));
					}
					else
					{
						m_values_str=m_values_str+",'"+StringUtil.escapeSql(map.get(obj_form.mainArea.tablePrefix+"_"+cols.get(i).columnName))+"'";
					}					
				}
				else
				{
					if(cols.get(i).columnType.equalsIgnoreCase("2") || cols.get(i).columnType.equalsIgnoreCase("6"))
					{					
						m_values_str=m_values_str+",0";
					}
					else
					{					
						m_values_str=m_values_str+",''";
					}
				}
			}
		}		
		String main_sql="insert into "+obj_td.tableName+"("+fields+") values("+m_values_str+")";
		
		String sub_sql = "";
		if(obj_form.subAreas.length>0)
		{			
			TableDefine obj_td_sub = TableDefCache.getTableDefine(obj_form.subAreas[0].tableName);
			ArrayList<ColumnInfo> subCols =obj_td_sub.columns;
			
			// Detail rows are separated by #$*, each character escaped because all three are regex
			// metacharacters; empty chunks are skipped. sub_content must be present whenever the
			// form has a sub area, or split throws.
			String vos[] = map.get("sub_content").split("\\#\\$\\*");
			
			for(int j=0;j<vos.length;j++)
			{
				if(!StringUtil.isEmpty(vos[j]))
				{					
					HashMap<String,String> map_s = StringUtil.parseDataMap(vos[j]);				
					String fields_sub = "id";
					// Each detail row gets its own newId value as id.
					String m_values_str_sub="'"+StringUtil.newId()+"'";					
					for(int i=0;i<subCols.size();i++)
					{
						if(subCols.get(i).columnName.equalsIgnoreCase("id"))
						{
							continue;
						}
						fields_sub = fields_sub + ","+subCols.get(i).columnName;
						
						//关联主表的外键
						if(TableRelationCache.getRelatedColumn(obj_td.tableName,obj_td_sub.tableName).equalsIgnoreCase(subCols.get(i).columnName))
						{
							// The column TableRelationCache names as the main-to-detail link
							// always gets sequence, whatever the row data holds for it.
							m_values_str_sub=m_values_str_sub+",'"+sequence+"'";
						}
						else if(!StringUtil.isEmpty(map_s.get(obj_form.subAreas[0].tablePrefix+"_"+subCols.get(i).columnName)))
						{
							if(subCols.get(i).columnType.equalsIgnoreCase("2") || subCols.get(i).columnType.equalsIgnoreCase("6"))
							{
								m_values_str_sub=m_values_str_sub+","+sqlNumber(map_s.get(obj_form.subAreas[0].tablePrefix+"_"+subCols.get(i).columnName));
							}
							else
							{
								m_values_str_sub=m_values_str_sub+","+"'"+StringUtil.escapeSql(map_s.get(obj_form.subAreas[0].tablePrefix+"_"+subCols.get(i).columnName))+"'";
							}						
						}
						else
						{
							if(subCols.get(i).columnType.equalsIgnoreCase("2") || subCols.get(i).columnType.equalsIgnoreCase("6"))
							{								
								m_values_str_sub=m_values_str_sub+",0";
							}
							else
							{								
								m_values_str_sub=m_values_str_sub+",''";
							}
						}
					}
					sub_sql=sub_sql+"insert into "+obj_td_sub.tableName+"("+fields_sub+") values("+m_values_str_sub+")"+MobileController.lineBreak;
				}
			}			
		}
		
		// Batch order is detail inserts, the @djh declaration, the main insert, then any extra
		// SQL; the declaration must come before the main insert that reads @djh.
		String exec_sql = sub_sql+main_sql_declare+main_sql+MobileController.lineBreak ;
		// buildExtraSql gets operation 0 here, 2 in deleteRecord and 1 in updateRecord, together
		// with the affected main id; only element [0] is used, and an empty result adds nothing.
		String new_exec_sql = ExtraSqlBuilder.buildExtraSql(obj_form.mainArea.tableName,"0",sequence,obj_form,request)[0];		
		if(!StringUtil.isEmpty(new_exec_sql))
		{
			exec_sql = exec_sql + new_exec_sql;
		}
		// All statements run in one call; an exception there propagates and ok is not written.
		DbExecutor.execute(exec_sql);
			
		out.write("ok");
		out.close();
	}
	/**
	 * 删除一条主表,如果有从表,则同时删除
	 */
	public static void deleteRecord(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		// Deletes a main record and, when the form has a sub area, its detail rows through the
		// link column, plus extra SQL for operation 2, all in one batch; without _deleteModul
		// permission it answers with a notice and executes nothing.
		response.setHeader("Cache-Control","no-cache"); 
		response.setHeader("Pragma","no-cache"); 
		response.setContentType("text/html; charset=UTF-8");
		PrintWriter out = response.getWriter();
		String modul_id = request.getParameter("modul_id");
		String id = request.getParameter("id");
		
		String token = request.getParameter("token");
		if(getStoredSession(token) == null) {
			out.write("no_login");
			out.close();
			return;
		}	
		copySessionAttributes(request,getStoredSession(token));
		
		ModulDef obj_md = BillDefineCache.getModulDef(modul_id);
		TableDefine obj_td = TableDefCache.getTableDefine(obj_md.tableKey);
		//删除权限
		if(!AccessChecker.hasAccess(request,obj_td.tableName+"_deleteModul"))
		{
			out.write("温馨提示:您没有删除权限!");
			out.close();
			return;
		}
		BillForm obj_form = FormCache.getForm(obj_md.formName);
		// GridHelper.prepareRecord runs with the main table, key field and id before the delete
		// statements are built.
		GridHelper.prepareRecord(obj_form,obj_form.mainArea.tableName,obj_form.mainArea.keyField,id);
		
		// The main row is deleted first, then the detail rows whose link column equals the same
		// id.
		String exec_sql = "delete from "+obj_td.tableName+" where id='"+StringUtil.escapeSql(id)+"'"+MobileController.lineBreak ;
		//有从表时同时删除从表内容
		if(obj_form.subAreas.length>0)
	    {
	    	TableDefine obj_td_sub = TableDefCache.getTableDefine(obj_form.subAreas[0].tableName);
	    	exec_sql = exec_sql + "delete from "+obj_td_sub.tableName+" where "+TableRelationCache.getRelatedColumn(obj_td.tableName,obj_td_sub.tableName)+"='"+StringUtil.escapeSql(id)+"'"+MobileController.lineBreak;
	    }
	    
    	String new_exec_sql = ExtraSqlBuilder.buildExtraSql(obj_form.mainArea.tableName ,"2",id,obj_form,request)[0];
    	
    	if(!StringUtil.isEmpty(new_exec_sql))
		{
			exec_sql = exec_sql +  new_exec_sql;
		}	    
    	
    	DbExecutor.execute(exec_sql);    	
		    	
		out.write("ok");
		out.close();
	}
	
	/**
	 * 审核
	 */
	public static void approveRecord(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Marks a record approved by setting shzt to 1, shr to the current user's id and shrq to
		// StringUtil.today, after checking _shenheModul permission.
		response.setHeader("Cache-Control","no-cache"); 
		response.setHeader("Pragma","no-cache"); 
		response.setContentType("text/html; charset=UTF-8");
		PrintWriter out = response.getWriter();
		String modul_id = request.getParameter("modul_id");
		String id = request.getParameter("id");
		
		String token = request.getParameter("token");
		if(getStoredSession(token) == null) {
			out.write("no_login");
			out.close();
			return;
		}	
		copySessionAttributes(request,getStoredSession(token));
		
		ModulDef obj_md = BillDefineCache.getModulDef(modul_id);
		TableDefine obj_td = TableDefCache.getTableDefine(obj_md.tableKey);
		//审核权限
		if(!AccessChecker.hasAccess(request,obj_td.tableName+"_shenheModul"))
		{
			out.write("温馨提示:您没有审核权限!");
			out.close();
			return;
		}
		
		// The approver id comes from the UserContext loaded from the session's userInfo.
		UserContext context = new UserContext();
		context.load((String[])request.getSession().getAttribute("userInfo"));
		
		String exec_sql = "update "+obj_td.tableName+" set shzt='1',shr='"+context.userId+"',shrq='"+StringUtil.today()+"' where id='"+StringUtil.escapeSql(id)+"'"+MobileController.lineBreak ;
		DbExecutor.execute(exec_sql);
			
		out.write("ok");
		out.close();
	}
	
	/**
	 * 取消审核
	 */
	public static void cancelApproval(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Reverses approveRecord: shzt goes back to 0 and shr and shrq are emptied, gated by
		// _qishenModul permission.
		response.setHeader("Cache-Control","no-cache"); 
		response.setHeader("Pragma","no-cache"); 
		response.setContentType("text/html; charset=UTF-8");
		PrintWriter out = response.getWriter();
		String modul_id = request.getParameter("modul_id");
		String id = request.getParameter("id");
		
		String token = request.getParameter("token");
		if(getStoredSession(token) == null) {
			out.write("no_login");
			out.close();
			return;
		}	
		copySessionAttributes(request,getStoredSession(token));
		
		ModulDef obj_md = BillDefineCache.getModulDef(modul_id);
		TableDefine obj_td = TableDefCache.getTableDefine(obj_md.tableKey);
		//取消审核权限
		if(!AccessChecker.hasAccess(request,obj_td.tableName+"_qishenModul"))
		{
			out.write("温馨提示:您没有取消审核权限!");
			out.close();
			return;
		}
		
		UserContext context = new UserContext();
		context.load((String[])request.getSession().getAttribute("userInfo"));
		
		String exec_sql = "update "+obj_td.tableName+" set shzt='0',shr='',shrq='' where id='"+StringUtil.escapeSql(id)+"'"+MobileController.lineBreak ;
		DbExecutor.execute(exec_sql);
			
		out.write("ok");
		out.close();
	}
	

	/**
	 * 修改密码
	 */
	public static void changePassword(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Checks run in order and the first failure decides the reply: no xt_yh row for the
		// session's user gives 401, a wrong old password 402, differing new passwords 402;
		// otherwise the new digest is stored and error is ok.
		response.setHeader("Cache-Control","no-cache"); 
		response.setHeader("Pragma","no-cache"); 
		response.setContentType("text/html; charset=UTF-8");
		PrintWriter out = response.getWriter();

		String token = request.getParameter("token");
		if(getStoredSession(token) == null) {
			out.write("no_login");
			out.close();
			return;
		}	
		copySessionAttributes(request,getStoredSession(token));
		
		String data = request.getParameter("data");		
		HashMap<String,String> map =	StringUtil.parseDataMap(data);

		// All three passwords are MD5-hashed and upper-cased, and the comparison with the stored
		// value ignores case, so a stored digest in either case matches.
		String oldpwd = Md5Util.md5(map.get("oldpwd")).toUpperCase();
		String newpwd1 = Md5Util.md5(map.get("newpwd1")).toUpperCase();
		String newpwd2 = Md5Util.md5(map.get("newpwd2")).toUpperCase();
		
		String success;
		String error_message;
		
		UserContext uc = new UserContext();
		uc.load((String[])request.getSession().getAttribute("userInfo"));
		// The user is looked up by the session's user id, not by a submitted name.
		String query_sql = "select password,id,name from xt_yh where id='"+uc.userId+"'";
		String result_data[] = DbQuery.query(query_sql);
		if (result_data.length == 0)
		{
			success="401";
			error_message="您的账号还未注册，请联系您的系统管理员为您注册!";
		}
		else
		{
			if (!result_data[0].equalsIgnoreCase(oldpwd))
			{
				success="402";
				error_message="您的原密码不正确!";
			}
			else
			{
				if (!newpwd1.equalsIgnoreCase(newpwd2))
				{
					success="402";
					error_message="两次输入的新密码不一致";
				}
				else
				{
					DbExecutor.execute("update xt_yh set password='" + newpwd1 + "' where id='" + uc.userId + "'");
					success="ok";
					error_message="密码修改成功!";
				}
			}
		}
		out.print("({error:'"+success+"',result:'"+error_message+"'})");
		out.close();
	}
	
	/**
	 * 注销
	 */
	public static void logout(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Removes the token's entry from the store, so later calls with this token get no_login;
		// the reply is the same loginout literal whether or not the token was known.
		response.setHeader("Cache-Control","no-cache"); 
		response.setHeader("Pragma","no-cache"); 
		response.setContentType("text/html; charset=UTF-8");
		PrintWriter out = response.getWriter();
		String token = request.getParameter("token");		
		Api.removeObjFromStore(token);
		out.print("({result:'loginout'})");
		out.close();
	}
	
	/**
	 * 编辑form
	 */
	public static void renderEditForm(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		// Builds the edit form in the same three-part literal as renderAddForm, filled with the
		// record's stored values and, when the form has a sub area, its existing detail rows
		// serialized into hidden inputs.
		response.setHeader("Cache-Control","no-cache"); 
		response.setHeader("Pragma","no-cache"); 
		response.setContentType("text/html; charset=UTF-8");		
		PrintWriter out = response.getWriter();
		StringBuffer sbr = new StringBuffer();
		StringBuffer sbr_sub = new StringBuffer();
		// newline has the same value as lineBreak.
		String newline = "\r\n";
		
		UserContext context = new UserContext();		
		
		String token = request.getParameter("token");
		if(getStoredSession(token) == null) {
			out.write("no_login");
			out.close();
			return;
		}	
		copySessionAttributes(request,getStoredSession(token));
		
		context.load((String[])request.getSession().getAttribute("userInfo"));
		String id = request.getParameter("id");
		
		String back_url = request.getParameter("back_url");		
		if(StringUtil.isEmpty(back_url))
		{
			back_url="menu.html";
		}
		
		String modul_id = request.getParameter("modul_id");
		
		ModulDef obj_md = BillDefineCache.getModulDef(modul_id);		
		BillForm  obj_form = FormCache.getForm(obj_md.formName);		
		// GridHelper.prepareRecord is called with the main table, key field and id before the
		// record is read.
		GridHelper.prepareRecord(obj_form,obj_form.mainArea.tableName,obj_form.mainArea.keyField,id);

		TableDefine obj_td = TableDefCache.getTableDefine(obj_md.tableKey);
		ArrayList<ColumnInfo> cols = obj_td.columns;
		
		// Every column, id included, is selected in definition order, so a_record[i] is the value
		// of cols.get(i) in the field loop below.
		String fields = "";//包含了id
		for(int i=0;i<cols.size();i++)
		{			
			fields = fields + cols.get(i).columnName+",";				
		}
		if(!StringUtil.isEmpty(fields))
		{
			fields=fields.substring(0,fields.length()-1);
		}			
		// The record is read by id into a flat array; if no row matches, the a_record[i] reads
		// below throw.
		String a_record[] = DbQuery.query("select "+fields+" from "+obj_td.tableName+" where id='"+StringUtil.escapeSql(id)+"'");		
				
		sbr.append("<div data-role='header'  class='header_css'>"+newline );
		sbr.append("<a href='"+StringUtil.escapeValue(back_url)+"' rel='external' data-role='none'><img src='img/back.png'  class='ui-btn-left back_btn'></a>"+newline );
		sbr.append("修改"+obj_td.displayName+newline );
		sbr.append(" <a href='#' id='btn_submit' data-role='none'  class='ui-btn-right new_btn'>保存</a>"+newline );
		sbr.append("</div>"+newline );
		//表单信息
		sbr.append("<div data-role='content' >"+newline );
		sbr.append("     <div data-role='tabs'>"+newline );
		
		if(obj_form.subAreas.length>0)
		{
			sbr.append("     <div data-role='navbar'>"+newline );
			sbr.append("   <ul>"+newline );
			sbr.append("     <li><a href='#one' data-theme='a' data-ajax='false' data-transition='slide'>基本信息</a></li>"+newline );
			sbr.append("      <li><a href='#two' data-theme='a' data-ajax='false' data-transition='slide'>"+TableDefCache.getTableDefine(obj_form.subAreas[0].tableName).displayName +"</a></li>"+newline );
			sbr.append("    </ul>"+newline );
			sbr.append("  </div>"+newline );
		}
		sbr.append("<form name='from1' id='from1'>"+newline );
		
		String subContentValue = "";
		String subContentValue_display="";
		String hidden_inputs= "";
		
		if(obj_form.subAreas.length>0)
		{	
			String fields_sub = "";
			TableDefine obj_td_sub = TableDefCache.getTableDefine(obj_form.subAreas[0].tableName);
			ArrayList<ColumnInfo> subCols = obj_td_sub.columns;
			for(int j=0;j<subCols.size();j++)
			{														
				fields_sub = fields_sub + subCols.get(j).columnName+","; 					
			}
			if(!StringUtil.isEmpty(fields_sub))
			{
				fields_sub=fields_sub.substring(0,fields_sub.length()-1);
			}
			String a_record_sub[]= DbQuery.query("select "+fields_sub+" from "+obj_td_sub.tableName+" where "+TableRelationCache.getRelatedColumn(obj_td.tableName,obj_td_sub.tableName)+"='"+StringUtil.escapeSql(id)+"'");
			// Each detail row is serialized twice: subContentValue holds every non-id column
			// URL-encoded as stored, subContentValue_display only visible, updatable columns not
			// of item type 030, with numbers formatted. Pairs are &-joined and each row ends with
			// #$*; prefix s with name bolt and qty 3 gives s_name=bolt&s_qty=3#$*.
			for(int i=0;i<a_record_sub.length;i+=subCols.size())
			{
				for(int j=0;j<subCols.size();j++)
				{																
					if(!subCols.get(j).columnName.equalsIgnoreCase("id"))
					{
						// Columns of item type 030 are left out of the display string but kept in
						// subContentValue.
						if((!subCols.get(j).hiddenFlag.equalsIgnoreCase("1")) && (subCols.get(j).mobileUpdateFlag.equalsIgnoreCase("1")) && (!subCols.get(j).formItemType.equalsIgnoreCase("030")))
						{
							if(subCols.get(j).columnType.equalsIgnoreCase("2"))
							{
								subContentValue_display=subContentValue_display+obj_form.subAreas[0].tablePrefix+"_"+subCols.get(j).columnName+"="+URLEncoder.encode(NumberFormatUtil.formatNumber(a_record_sub[j+i],subCols.get(j).size),"utf-8")+"&";
							}
							else if(subCols.get(j).columnType.equalsIgnoreCase("6"))
							{
								subContentValue_display=subContentValue_display+obj_form.subAreas[0].tablePrefix+"_"+subCols.get(j).columnName+"="+URLEncoder.encode(NumberFormatUtil.formatNumber(a_record_sub[j+i],0),"utf-8")+"&";
							}
							else
							{
								subContentValue_display=subContentValue_display+obj_form.subAreas[0].tablePrefix+"_"+subCols.get(j).columnName+"="+URLEncoder.encode(a_record_sub[j+i],"utf-8") +"&";
							}
						}
						subContentValue=subContentValue+obj_form.subAreas[0].tablePrefix+"_"+subCols.get(j).columnName+"="+URLEncoder.encode(a_record_sub[j+i],"utf-8")+"&";
					}
				}	
				// Only the & left by the current row can end the string here, because every
				// earlier row already ends with #$*.
				if(subContentValue_display.endsWith("&"))
				{
					subContentValue_display=subContentValue_display.substring(0,subContentValue_display.length()-1);
				}				
				subContentValue_display=subContentValue_display+"#$*";
				if(subContentValue.endsWith("&"))
				{
					subContentValue=subContentValue.substring(0,subContentValue.length()-1);
				}
				subContentValue=subContentValue+"#$*";
			}	
		}
		
		// These inputs carry the existing detail rows; updateRecord reads sub_content back from
		// the posted data and splits it on #$*.
		sbr.append("  <input type='hidden' name='sub_content' id='sub_content' value='"+subContentValue+"'>"+newline );
		sbr.append("  <input type='hidden' name='sub_content_display' id='sub_content_display' value='"+subContentValue_display+"'>"+newline );
		
		sbr.append("  <div id='one' class='ui-content'>"+newline );
		sbr.append("    <ul data-role='listview' class='form_list'>"+newline );
		
		for(int i=0;i<cols.size();i++)
		{
			// Updatable visible columns become controls holding the stored value; the rest, id
			// included, become hidden inputs, so the form still sends every column, among them
			// tablePrefix_id, which updateRecord uses as the record key.
			if(cols.get(i).mobileUpdateFlag.equalsIgnoreCase("1") && (!cols.get(i).hiddenFlag.equalsIgnoreCase("1")))
			{
				sbr.append("    <li class='add_form_list_li'>"+buildFieldHtml("update",false,obj_form,cols.get(i),a_record[i],request)+"</li>"+newline );
			}
			else
			{
				hidden_inputs = hidden_inputs + buildHiddenInput(false,cols.get(i),obj_form,a_record[i])+newline;
			}
		}
		sbr.append("   </ul>"+newline );
		sbr.append(hidden_inputs);
		sbr.append("  </div> "+newline );
		sbr.append("</form>"+newline );
		
		//从表记录
		if(obj_form.subAreas.length>0)
		{
			sbr.append("  <div id='two' class='ui-content'>"+newline );
			// Here the add-detail link opens #edit_sub_page instead of #add_sub_page.
			sbr.append("  <a href='#edit_sub_page'  class='add_sub_btn' data-role='none' id='add_sub_btn' data-rel='dialog' >添加"+TableDefCache.getTableDefine(obj_form.subAreas[0].tableName).displayName+"</a>"+newline );
			sbr.append("    <ul id='sub_list'  data-role='listview'  data-inset='true' class='sub_form_list'></ul>"+newline );
			sbr.append("  </div>"+newline );
		}
		sbr.append("   </div>"+newline );
		sbr.append(" </div>"+newline );
				
		if(obj_form.subAreas.length>0)
		{
			TableDefine from_sub = TableDefCache.getTableDefine(obj_form.subAreas[0].tableName);
			ArrayList<ColumnInfo> subCols = from_sub.columns;
			sbr_sub.append("<form name='sub_form' id='sub_form'>"+newline );
			sbr_sub.append("<div data-role='header' class='sub_header_css'>"+newline );
			sbr_sub.append("新增"+TableDefCache.getTableDefine(obj_form.subAreas[0].tableName).displayName+""+newline );
			sbr_sub.append(" <a href='#' id='btn_sub_submit' data-role='none'  class='ui-btn-right new_btn'>保存</a>"+newline );
			sbr_sub.append("</div>"+newline );
			sbr_sub.append("<div data-role='content' >"+newline );
			sbr_sub.append("    <ul data-role='listview' id='sub_list_view' class='form_list'>"+newline );
			String a_record_sub = "";
			for(int i=0;i<subCols.size();i++)
			{
				if(!subCols.get(i).columnName.equalsIgnoreCase("id"))
				{
					if(subCols.get(i).mobileUpdateFlag.equalsIgnoreCase("1") && !subCols.get(i).hiddenFlag.equalsIgnoreCase("1"))
					{
						// The sub form is an empty template for adding a row: its controls get no
						// value, and hidden inputs get resolved defaults.
						sbr_sub.append("      <li class='add_form_list_li'>"+buildFieldHtml("update",true,obj_form,subCols.get(i),"",request)+"</li>");
					}
					else 
					{
						a_record_sub = a_record_sub + buildHiddenInput(true,subCols.get(i),obj_form,getDefaultValue(context,subCols.get(i)))+newline;
					}
				}
			}
			
			sbr_sub.append("   </ul>"+newline );
			sbr_sub.append(a_record_sub);
			sbr_sub.append("</div>"+newline );
			sbr_sub.append("</form>"+newline );
		}
		
		out.print( "({main:'"+StringUtil.jsEscape(sbr.toString())+"',sub:'"+StringUtil.jsEscape(sbr_sub.toString())+"',calculate_js:'"+buildCalcScript(obj_form)+"'})" );
		out.close();
	}
	
	/**
	 * 修改数据的处理
	 */
	public static void updateRecord( HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		// Saves an edited record: deletes all detail rows for the master id and reinserts the
		// posted ones with new ids, updates every non-id main column from data, then appends extra
		// SQL for operation 1. Replies with a detail page address on success or the exception
		// message on failure.
		response.setHeader("Cache-Control","no-cache"); 
		response.setHeader("Pragma","no-cache"); 
		response.setContentType("text/html; charset=UTF-8");
		PrintWriter out = response.getWriter();
		String data = request.getParameter("data");		
		// The data parameter is parsed before the token check; main fields are keyed
		// tablePrefix_column and detail rows arrive under sub_content.
		HashMap<String,String>map =	StringUtil.parseDataMap(data);//map中 包括主表字段与从表sub_content
		
		String modul_id = request.getParameter("modul_id");
		String next_type = request.getParameter("next_type");
		String next_modul_id = request.getParameter("next_modul_id");
		String next_link_address = request.getParameter("next_link_address");
		String fk_name = request.getParameter("fk_name");	
		String fk_id = request.getParameter("fk_id");
		
		String token = request.getParameter("token");
		if(getStoredSession(token) == null) {
			out.write("no_login");
			out.close();
			return;
		}	
		copySessionAttributes(request,getStoredSession(token));
		
		ModulDef obj_md = BillDefineCache.getModulDef(modul_id);
		BillForm obj_form = FormCache.getForm(obj_md.formName);
		//修改权限
		if(!AccessChecker.hasAccess(request,obj_form.mainArea.tableName+"_modifyModul"))
		{
			// Without _modifyModul permission on the main table the reply is result no with a
			// notice, and nothing is executed.
			out.print( "({result:'no',resMessage:'温馨提示:您没有修改权限!'})" );
			out.close();
			return;
		}

		// master_id comes from the posted tablePrefix_id field, which renderEditForm puts in a
		// hidden input; it keys both the detail delete and the main update.
		String master_id = map.get(obj_form.mainArea.tablePrefix+"_id");
		String sub_sql = "";
		if(obj_form.subAreas.length>0)
		{
			TableDefine obj_td_sub = TableDefCache.getTableDefine(obj_form.subAreas[0].tableName);
			ArrayList<ColumnInfo> subCols = obj_td_sub.columns;
			// Detail rows are replaced, not matched: the delete of every row linked to master_id
			// is queued first, then each non-empty #$* chunk is inserted with a new id, so detail
			// ids change on every save.
			String vos[] = map.get("sub_content").split("\\#\\$\\*");	
			//更新方式是先删除明细,再插入
			sub_sql = sub_sql + "delete from "+obj_td_sub.tableName+" where "+TableRelationCache.getRelatedColumn(obj_form.mainArea.tableName,obj_form.subAreas[0].tableName)+"='"+StringUtil.escapeSql(master_id)+"'"+MobileController.lineBreak;
			for(int j=0;j<vos.length;j++)
			{
				if(!StringUtil.isEmpty(vos[j]))
				{
					HashMap<String,String> map_s = StringUtil.parseDataMap(vos[j]);	
					String fields_sub = "id";
					String m_values_str_sub = "'"+StringUtil.newId()+"'";
					for(int i=0;i<subCols.size();i++)
					{
						if(subCols.get(i).columnName.equalsIgnoreCase("id"))
						{
							continue;
						}
						fields_sub = fields_sub + ","+subCols.get(i).columnName;
						// The link column gets the escaped master_id instead of any posted value.
						if(TableRelationCache.getRelatedColumn(obj_form.mainArea.tableName,obj_form.subAreas[0].tableName).equalsIgnoreCase(subCols.get(i).columnName))
						{
							m_values_str_sub=m_values_str_sub+",'"+StringUtil.escapeSql(master_id)+"'";
						}
						else if(!StringUtil.isEmpty(map_s.get(obj_form.subAreas[0].tablePrefix+"_"+subCols.get(i).columnName)))
						{
							if(subCols.get(i).columnType.equalsIgnoreCase("2") || subCols.get(i).columnType.equalsIgnoreCase("6"))
							{
								m_values_str_sub=m_values_str_sub+","+sqlNumber(map_s.get(obj_form.subAreas[0].tablePrefix+"_"+subCols.get(i).columnName));
							}
							else
							{
								m_values_str_sub=m_values_str_sub+",'"+StringUtil.escapeSql(map_s.get(obj_form.subAreas[0].tablePrefix+"_"+subCols.get(i).columnName))+"'";
							}
						}
						else
						{
							if(subCols.get(i).columnType.equalsIgnoreCase("2") || subCols.get(i).columnType.equalsIgnoreCase("6"))
							{
								m_values_str_sub=m_values_str_sub+",0";
							}
							else
							{
								m_values_str_sub=m_values_str_sub+",''";
							}
						}
					}
					sub_sql = sub_sql + "insert into "+obj_td_sub.tableName+"("+fields_sub+") values("+m_values_str_sub+")"+MobileController.lineBreak;
				}
			}
		}
		
		TableDefine obj_td = TableDefCache.getTableDefine(obj_md.tableKey);
		ArrayList<ColumnInfo> cols = obj_td.columns;
		// set id=id opens the SET list so every column can be appended with a leading comma; it
		// leaves id unchanged.
		String sql1 = sub_sql+"update "+obj_td.tableName+" set id=id";
		for(int i=0;i<cols.size();i++)
		{			
			if(cols.get(i).columnName.equalsIgnoreCase("id"))
			{
				continue;					
			}					
			// Every non-id column is written, including those the form showed only as hidden
			// inputs; numeric columns go through sqlNumber, which writes 0 for an empty value.
			if(cols.get(i).columnType.equalsIgnoreCase("2") || cols.get(i).columnType.equalsIgnoreCase("6"))
			{
				sql1 = sql1 + ","+cols.get(i).columnName+"="+sqlNumber(map.get(obj_form.mainArea.tablePrefix+"_"+cols.get(i).columnName));		
			}
			else
			{
				sql1 = sql1 + ","+cols.get(i).columnName+"='"+StringUtil.escapeSql(map.get(obj_form.mainArea.tablePrefix+"_"+cols.get(i).columnName))+"'";			
			}
		}
		
		sql1=sql1+" where id='"+StringUtil.escapeSql(master_id)+"'";
		
		// Extra SQL for operation 1 is appended after the update's WHERE clause.
		String new_exec_sql = ExtraSqlBuilder.buildExtraSql(obj_form.mainArea.tableName ,"1",master_id,obj_form,request)[0];		
		if(!StringUtil.isEmpty(new_exec_sql))
		{
			sql1 = sql1 + new_exec_sql;		
		}
		
		// Only execution is inside the try; a failure replies result no with the exception
		// message, and success returns the detail.html address with the list context and master
		// id.
		try 
		{
			DbExecutor.execute(sql1);
			out.print( "({result:'ok',resMessage:'"+"detail.html?modul_id="+obj_form.mainArea.tableName+"_detailModul&next_type="+next_type+"&next_modul_id="+next_modul_id+"&next_link_address="+next_link_address+"&fk_name="+fk_name+"&fk_id="+fk_id+"&id="+master_id+"'})" );
		}
		catch (Exception e)
		{
			e.printStackTrace();
			out.print( "({result:'no',resMessage:'"+e.getMessage()+"'})" );
		}
		
		out.close();
	}

	/**
	 * popup for mobile
	 */
	public static void renderPopup(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		// Renders a popup's selection list: one radio button per displayed row, whose value is
		// that row's bring-back values joined by commas, labeled by the configured display
		// columns, plus a confirm button and a search box calling the client functions with this
		// request's parameters.
		response.setHeader("Cache-Control","no-cache"); 
		response.setHeader("Pragma","no-cache"); 
		response.setContentType("text/html; charset=UTF-8");
		PrintWriter out = response.getWriter();
		
		String item_name =request.getParameter("item_name");
		String item_title =request.getParameter("item_title");
		String popId =request.getParameter("popid");
		String returnitem =request.getParameter("itemcols");
		String returnbringitems =request.getParameter("bringinitems");
		String filter_table_col_name =request.getParameter("filter_table_col_name");
		String filter_table_display_name =request.getParameter("filter_table_display_name");
		String returnPage =request.getParameter("returnPage");
		String modul_id =request.getParameter("modul_id");
		String rep_item =request.getParameter("rep_item");
		String area_id =request.getParameter("area_id");
		String main_area_id =request.getParameter("main_area_id");
		String parent_item_data =request.getParameter("filterBillAreaItem");
		
		// keywords defaults to empty; both search controls repeat every request parameter in their
		// getPopup call, with search as the ninth argument.
		String keywords = StringUtil.isEmpty(request.getParameter("keywords"))?"":request.getParameter("keywords");
		
		//首先判断session状态
		String token = request.getParameter("token");
		if(getStoredSession(token) == null) {
			out.write("no_login");
			out.close();
			return;
		}	
		copySessionAttributes(request,getStoredSession(token));
		
		PopupConfig popupConfig = new PopupConfig();
		// loadPopup fills popupConfig from the popid parameter; its selected titles, names and
		// indexes choose which columns label each row.
		popupConfig.loadPopup(popId);
		
		String selected_titles[] = popupConfig.selectedTitles(request);		
		String selected_names[] = popupConfig.selectedNames(request);
		
		StringBuffer sbr = new StringBuffer();		
		
		sbr.append("<div data-role='header'  class='header_css'  data-position='fixed'  data-tap-toggle='false'>"+MobileController.lineBreak );
		sbr.append("<a href='#"+returnPage+"' rel='external' data-role='none' data-transition='slide' data-direction='reverse'><img src='img/back.png'  class='ui-btn-left back_btn'></a>"+MobileController.lineBreak );		
		sbr.append(	"选择"+popupConfig.popupListTitle+""+MobileController.lineBreak );
		sbr.append(" <a href='#' id='btn_submit' data-role='none'  class='ui-btn-right new_btn' onclick=\"onPupSelect('"+item_name+"','"+item_title+"','"+returnitem+"',$('input:radio:checked').val(),'"+returnPage+"','"+area_id+"');\">确定</a>"+MobileController.lineBreak );
		sbr.append("</div>"+MobileController.lineBreak );
		sbr.append("<div data-role='content' style='margin:0px;padding:0px;'>"+MobileController.lineBreak );
		sbr.append("<div class='pop_search_div'><input type='search' name='keywords' id='keywords' data-role='none' class='search_input'  placeholder='请输入搜索关键字...' value='"+StringUtil.escapeValue(keywords)+"' ><span class='pop_search_js' onclick='getPopup(\""+item_name+"\",\""+item_title+"\",\""+modul_id+"\",\""+popupConfig.popupId+"\",\""+returnbringitems+"\",\""+returnitem+"\",\""+filter_table_col_name+"\",\""+filter_table_display_name+"\",\"search\",\""+returnPage+"\",\""+rep_item+"\",\""+area_id+"\",\""+main_area_id+"\",\""+parent_item_data+"\");'>搜索</span><img src='img/search.png' class='pop_search_btn' onclick='getPopup(\""+item_name+"\",\""+item_title+"\",\""+modul_id+"\",\""+popupConfig.popupId+"\",\""+returnbringitems+"\",\""+returnitem+"\",\""+filter_table_col_name+"\",\""+filter_table_display_name+"\",\"search\",\""+returnPage+"\",\""+rep_item+"\",\""+area_id+"\",\""+main_area_id+"\",\""+parent_item_data+"\");'></div>"+MobileController.lineBreak );
		
		// queryDisplayAndBring returns two PageNavigators, display and bring, whose extras hold
		// flattened rows of columnCount values each; the code pairs them by row number.
		HashMap<?,?> page_map = popupConfig.queryDisplayAndBring(request,"display");
		PageNavigator display_page_count = (PageNavigator)page_map.get("display");
		PageNavigator bring_page_count = (PageNavigator)page_map.get("bring");
		
		//每行带回的值,例如"0" -> "1,3,4"
		HashMap<String,String> bv_map = new HashMap<String, String>(); 
		// The bring string joins every column except the first: with columnCount 4 the row at j=8
		// is row 2, and key 2 maps to extras[9],extras[10],extras[11].
		for(int j=0;j<bring_page_count.extras.length;j+=bring_page_count.columnCount)
		{
			String current_str="";
			for(int k=1;k<bring_page_count.columnCount;k++)
			{
				current_str = current_str + (String)bring_page_count.extras[j+k]+",";
			}
			if(!StringUtil.isEmpty(current_str))
			{
				current_str=current_str.substring(0,current_str.length()-1);
			}
			// Keys are row numbers as strings, j divided by columnCount.
			bv_map.put(j/bring_page_count.columnCount+"", current_str);
		}
		
		int selected_indexes[] = popupConfig.selectedIndexes(request);
		for(int j=0;j<display_page_count.extras.length;j+=display_page_count.columnCount)
		{
			// The radio value is the bring string for the same row number; the label's opening tag
			// stays open until the first selected column appends its closing >.
			sbr.append("   <input type='radio' name='pop_select_radio' id='pop_select_radio"+j+"' value='"+bv_map.get(j/display_page_count.columnCount+"")+"'> <label for='pop_select_radio"+j+"'");
			for(int i=0;i<selected_indexes.length;i++)
			{
				if(i==0)
				{
					sbr.append("><h1>");	
				}
				else
				{
					sbr.append("<p style='font-size:14px;font-weight:normal;'>"+selected_titles[i]+":");	
				}
				ColumnInfo col_info;
				// Positions add 1 to the selected index to skip the leading column. Numeric
				// columns (type 6 or 2) of optionIdsTable go through formatValue, code-typed ones
				// with an option source become code labels, and others stay raw; the first
				// selected column is the h1 title and the rest are titled paragraphs.
				if((col_info=TableDefCache.getTableDefine(popupConfig.optionIdsTable).copyColumn(selected_names[i].trim()))!=null && (col_info.columnType.equalsIgnoreCase("6") || col_info.columnType.equalsIgnoreCase("2")))
				{
					sbr.append(TableDefCache.getTableDefine(popupConfig.optionIdsTable).formatValue(selected_names[i],((String)display_page_count.extras[j+selected_indexes[i]+1]))+"&nbsp;");
				}
				else if(col_info!=null && (col_info.formItemType.equalsIgnoreCase("030") || col_info.formItemType.equalsIgnoreCase("031") || col_info.formItemType.equalsIgnoreCase("032")
						|| col_info.formItemType.equalsIgnoreCase("051") || col_info.formItemType.equalsIgnoreCase("052") ) && (!StringUtil.isEmpty(col_info.itemOptionSourceId)))
				{
					sbr.append(CodeTable.getCodeLabel(col_info.itemOptionSourceId , ((String)display_page_count.extras[j+selected_indexes[i]+1]))+"&nbsp;");
				}
				else
				{
					sbr.append(((String)display_page_count.extras[j+selected_indexes[i]+1])+"&nbsp;");
				}					
				if(i==0)
				{
					sbr.append("</h1>");
				}
				else
				{
					sbr.append("</p>");	
				}					
			}
			sbr.append("</label>"+MobileController.lineBreak );
		}
		
		sbr.append("</div>"+MobileController.lineBreak );
		out.write(sbr.toString());
		out.close();
	}
	
	/**
	 * 生成主表与从表计算公式的脚本
	 */
	private static String buildCalcScript(BillForm obj_form)
	{
		// Generates one JavaScript function per formula item, _count_<prefix>_<itemId> for the
		// main area and _sub_count_<prefix>_<itemId> for the first sub area; each writes the
		// rounded result into that item's input, and buildInputHtml and buildPopupHtml call them
		// from onchange.
		String txt = "<script>"+MobileController.lineBreak ;
		String formulaRules[] = null;
		String precision ="";
		for(int i=0;i<obj_form.mainArea.items.length;i++)
		{
			if( !StringUtil.isEmpty(obj_form.mainArea.items[i].formula))
			{
				// precision is 10 to the item's decimals, so decimals 2 gives 100 and the code
				// becomes Math.round((expr)*100)/100, rounding to two places; decimals 0 gives 1.
				precision = String.valueOf((long)Math.pow(10,obj_form.mainArea.items[i].decimals));
				txt = txt+"\tfunction _count_"+obj_form.mainArea.tablePrefix+"_"+obj_form.mainArea.items[i].itemId+"(obj){"+MobileController.lineBreak ;
				// A formula with a comma after its first character is a list of rules
				// listen@listen$expression, each applied only when obj.name is one of its prefixed
				// listen fields; qty@price$[qty]*[price],rate$[base]*[rate] yields two if blocks.
				// A formula without such a comma is one expression applied on every call.
				if(obj_form.mainArea.items[i].formula.indexOf(",")>0)
				{
					formulaRules = obj_form.mainArea.items[i].formula.split(",");
					
					for(int k=0;k<formulaRules.length;k++)
					{
						// ruleParts[0] holds the listen fields joined by @, and the expression
						// follows the $.
						String ruleParts[] = formulaRules[k].split("\\$");
						String listenFields[] = ruleParts[0].split("@");
						
						txt = txt+"\t\tif(";
						for(int m=0;m<listenFields.length;m++)
						{
							if(m==0)
							{
								txt=txt+"obj.name=='"+obj_form.mainArea.tablePrefix+"_"+listenFields[m]+"'";
							}
							else
							{
								txt=txt+" || obj.name=='"+obj_form.mainArea.tablePrefix+"_"+listenFields[m]+"'";
							}
						}
						txt=txt+"){"+MobileController.lineBreak ;
						txt=txt+"\t\t\t$(\"#"+obj_form.mainArea.tablePrefix+"_"+obj_form.mainArea.items[i].itemId+"\").val(Math.round(("+(replaceBracketRefs(formulaRules[k].split("\\$")[1],obj_form.mainArea.tablePrefix))+")*"+precision+")/"+precision+");"+MobileController.lineBreak ;
						txt = txt+"\t\t}"+MobileController.lineBreak ;						
					}
				}
				else
				{
					txt=txt+"\t\t$(\"#"+obj_form.mainArea.tablePrefix+"_"+obj_form.mainArea.items[i].itemId+"\").val(Math.round(("+(replaceBracketRefs(obj_form.mainArea.items[i].formula,obj_form.mainArea.tablePrefix))+")*"+precision+")/"+precision+");"+MobileController.lineBreak ;									
				}
				txt = txt+"\t}"+MobileController.lineBreak ;
			}
		}
		if(obj_form.subAreas.length>0)
		{
			for(int i=0;i<obj_form.subAreas[0].items.length;i++)
			{
				if(!StringUtil.isEmpty(obj_form.subAreas[0].items[i].formula))
				{
					// Sub-area formulas follow the same rules with the sub prefix and _sub_count_
					// names.
					precision = String.valueOf((long)Math.pow(10,obj_form.subAreas[0].items[i].decimals));
					txt = txt+"\tfunction _sub_count_"+obj_form.subAreas[0].tablePrefix+"_"+obj_form.subAreas[0].items[i].itemId+"(obj){"+MobileController.lineBreak ;
					if(obj_form.subAreas[0].items[i].formula.indexOf(",")>0)
					{
						formulaRules = obj_form.subAreas[0].items[i].formula.split(",");
						
						for(int k=0;k<formulaRules.length;k++)
						{
							String ruleParts[] = formulaRules[k].split("\\$");
							String listenFields[] = ruleParts[0].split("@");
							
							txt = txt+"\t\tif(";
							for(int m=0;m<listenFields.length;m++)
							{
								if(m==0)
								{
									txt=txt+"obj.name=='"+obj_form.subAreas[0].tablePrefix+"_"+listenFields[m]+"'";
								}
								else
								{
									txt=txt+" || obj.name=='"+obj_form.subAreas[0].tablePrefix+"_"+listenFields[m]+"'";
								}
							}
							txt=txt+"){"+MobileController.lineBreak ;
							txt=txt+"\t\t\t$(\"#"+obj_form.subAreas[0].tablePrefix+"_"+obj_form.subAreas[0].items[i].itemId+"\").val(Math.round(("+(replaceBracketRefs(formulaRules[k].split("\\$")[1],obj_form.subAreas[0].tablePrefix))+")*"+precision+")/"+precision+");"+MobileController.lineBreak ;
							txt = txt+"\t\t}"+MobileController.lineBreak ;						
						}
					}
					else
					{
						txt=txt+"\t\t$(\"#"+obj_form.subAreas[0].tablePrefix+"_"+obj_form.subAreas[0].items[i].itemId+"\").val(Math.round(("+(replaceBracketRefs(obj_form.subAreas[0].items[i].formula,obj_form.subAreas[0].tablePrefix))+")*"+precision+")/"+precision+");"+MobileController.lineBreak ;									
					}
					txt = txt+"\t}"+MobileController.lineBreak ;
				}
			}			
		}
		
		txt = txt+"</script>"+MobileController.lineBreak ;	
		// The script is jsEscaped here, so callers put it into the reply literal directly.
		return StringUtil.jsEscape(txt);
	}
	
	/**
	 * 将公式中的[字段]替换为取对应输入框值的js
	 */
	private static String replaceBracketRefs(String formula,String tablePrefix)
	{
    	// Rewrites each [field] into parseFloat($("#prefix_field").val()), one distinct name per
    	// pass: with prefix m, [qty]*[price]+[qty] becomes
    	// parseFloat($("#m_qty").val())*parseFloat($("#m_price").val())+parseFloat($("#m_qty").val()).
    	// Returns once no bracket remains.
    	int start=0;
    	int end=0;
    	String fieldName="";
    	while(true)
    	{
    		start=formula.indexOf("[");
    		end=formula.indexOf("]");
    		if(start<0 && end<0)
    		{
    			return formula;
    		}
    		fieldName = formula.substring(start+1,end);
    		// replaceAll treats $ in a replacement as a group reference, so it is written escaped
    		// to emit a literal $; every occurrence of this name is replaced in one pass.
    		formula = formula.replaceAll("\\["+fieldName+"\\]","parseFloat(\\$(\"#"+tablePrefix+"_"+fieldName+"\").val())");
    	}
	}
	
	/**
	 * Popups are enabled unless the item's is_pop_m attribute is 0; flag chooses the sub-area item
	 * instead of the main one.
	 */
	private static boolean isPopEnabled(boolean flag,BillForm obj_form,ColumnInfo col_info)
	{
		boolean ret_flag = true; //默认为可用
		String value_str=null;
		if(!flag)
		{
			if( !StringUtil.isEmpty(value_str = StringUtil.getAttrValue(obj_form.findItem(col_info.columnName).attributes,"is_pop_m")) )
			{
				if(value_str.equalsIgnoreCase("0"))     //为不可用
				{
					ret_flag=false;
				}					
			}	
		}
		else
		{
			if( !StringUtil.isEmpty(value_str = StringUtil.getAttrValue(obj_form.findSubItem(col_info.columnName).attributes,"is_pop_m")) )
			{
				if(value_str.equalsIgnoreCase("0"))     //为不可用
				{
					ret_flag=false;
				}					
			}	
		}
		return ret_flag;
	}
	
	/**
	 * Returns one labeled control for a column, chosen by the form item's controlType rather than
	 * the column's formItemType: 030 a single select, 031, 032, 051 and 052 a multiple select, 120
	 * a popup when enabled, 130 a date box, 131 a date-time box, anything else a text or number
	 * input. flag true uses the sub area's prefix and items.
	 */
	private static String buildFieldHtml(String style,boolean flag,BillForm obj_form,ColumnInfo col_info ,String value,HttpServletRequest request)
	{
		String tmp="";
		// Only the add style falls back to the column default for an empty value; update keeps the
		// empty stored value.
		if(StringUtil.isEmpty(value) && style.equalsIgnoreCase("add"))
		{
			value=col_info.defaultValue;
		}
		// Stored values and defaults alike pass through StringUtil.normalize before any
		// formatting.
		value = StringUtil.normalize(value);
		// Type 6 values are formatted with 0 decimals and type 2 with the decimals of the form
		// item found by column name.
		if(col_info.columnType.equalsIgnoreCase("6"))
		{
			value = NumberFormatUtil.formatNumber(value, 0);
		}
		if(col_info.columnType.equalsIgnoreCase("2"))
		{
			if(!flag)
			{
				value = NumberFormatUtil.formatNumber(value, obj_form.findItem(col_info.columnName).decimals);
			}
			else
			{
				value = NumberFormatUtil.formatNumber(value, obj_form.findSubItem(col_info.columnName).decimals);
			}		     				    
		}
		String reg=""; 
		// reg is _r_ for required columns and empty otherwise, and is written into the control's
		// reg attribute.
		if(col_info.requiredFlag.equalsIgnoreCase("1"))
		{
			reg = "_r_";
		}
		//下拉combox
		if(    (  (!flag) && obj_form.findItem(col_info.columnName).controlType.equalsIgnoreCase("030") )
			|| ((flag) && obj_form.findSubItem(col_info.columnName).controlType.equalsIgnoreCase("030") ) )
		{
			// Selects start with a prompt option followed by the options CodeTable.buildOptions
			// builds for the column's option source and current value.
			if(flag)
			{
				tmp = "      <label class='add_form_lab' for='"+obj_form.subAreas[0].tablePrefix+"_"+col_info.columnName+"'>"+col_info.displayName+":</label>"+
					"<select name='"+obj_form.subAreas[0].tablePrefix+"_"+col_info.columnName+"' id='"+obj_form.subAreas[0].tablePrefix+"_"+col_info.columnName+"'  reg='"+reg+"' title='"+col_info.displayName+"' data-role='none' class='add_form_select'>"+
					"<option >选择"+col_info.displayName+"</option>"+CodeTable.buildOptions(col_info.itemOptionSourceId,value,request)+"</select>";
			}
			else
			{
				tmp = "      <label class='add_form_lab' for='"+obj_form.mainArea.tablePrefix+"_"+col_info.columnName+"'>"+col_info.displayName+":</label>"+
					"<select name='"+obj_form.mainArea.tablePrefix+"_"+col_info.columnName+"' id='"+obj_form.mainArea.tablePrefix+"_"+col_info.columnName+"'  reg='"+reg+"' title='"+col_info.displayName+"'  data-role='none' class='add_form_select'>"+
					"<option >选择"+col_info.displayName+"</option>"+CodeTable.buildOptions(col_info.itemOptionSourceId,value,request)+"</select>";
			}
			return tmp;
		}
		//下拉multiple
		if(    (  (!flag) && obj_form.findItem(col_info.columnName).controlType.equalsIgnoreCase("031") )
				|| ((flag) && obj_form.findSubItem(col_info.columnName).controlType.equalsIgnoreCase("031") ) )
		{
			if(flag)
			{
				// Types 031, 032, 051 and 052 all produce the same multiple select; only the
				// matching branch differs.
				tmp = "<label class='add_form_lab' for='"+obj_form.subAreas[0].tablePrefix+"_"+col_info.columnName+"'>"+col_info.displayName+":</label>"+"<select name='"+obj_form.subAreas[0].tablePrefix+"_"+col_info.columnName+"' id='"+obj_form.subAreas[0].tablePrefix+"_"+col_info.columnName+"'   multiple reg='"+reg+"' title='"+col_info.displayName+"' data-role='none' class='add_form_select'>"+
					"<option >选择"+col_info.displayName+"</option>"+CodeTable.buildOptions(col_info.itemOptionSourceId,value,request)+"</select>";
			}
			else
			{
				tmp = "<label class='add_form_lab' for='"+obj_form.mainArea.tablePrefix+"_"+col_info.columnName+"'>"+col_info.displayName+":</label>"+"<select name='"+obj_form.mainArea.tablePrefix+"_"+col_info.columnName+"' id='"+obj_form.mainArea.tablePrefix+"_"+col_info.columnName+"'   multiple reg='"+reg+"' title='"+col_info.displayName+"' data-role='none' class='add_form_select'>"+
					"<option >选择"+col_info.displayName+"</option>"+CodeTable.buildOptions(col_info.itemOptionSourceId,value,request)+"</select>";
			}
			return tmp;
		}
		//下拉combox  multiple
		if(    (  (!flag) && obj_form.findItem(col_info.columnName).controlType.equalsIgnoreCase("032") )
				|| ((flag) && obj_form.findSubItem(col_info.columnName).controlType.equalsIgnoreCase("032") ) )
		{
			if(flag)
			{
				tmp = "<label class='add_form_lab' for='"+obj_form.subAreas[0].tablePrefix+"_"+col_info.columnName+"'>"+col_info.displayName+":</label>"+"<select name='"+obj_form.subAreas[0].tablePrefix+"_"+col_info.columnName+"' id='"+obj_form.subAreas[0].tablePrefix+"_"+col_info.columnName+"'   multiple reg='"+reg+"' title='"+col_info.displayName+"' data-role='none' class='add_form_select'>"+
					"<option >选择"+col_info.displayName+"</option>"+CodeTable.buildOptions(col_info.itemOptionSourceId,value,request)+"</select>";
			}
			else
			{
				tmp = "<label class='add_form_lab' for='"+obj_form.mainArea.tablePrefix+"_"+col_info.columnName+"'>"+col_info.displayName+":</label>"+"<select name='"+obj_form.mainArea.tablePrefix+"_"+col_info.columnName+"' id='"+obj_form.mainArea.tablePrefix+"_"+col_info.columnName+"'   multiple reg='"+reg+"' title='"+col_info.displayName+"' data-role='none' class='add_form_select'>"+
					"<option >选择"+col_info.displayName+"</option>"+CodeTable.buildOptions(col_info.itemOptionSourceId,value,request)+"</select>";
			}
			return tmp;
		}
		//下拉checkbox
		if( (    (  (!flag) && obj_form.findItem(col_info.columnName).controlType.equalsIgnoreCase("051") )
				|| ((flag) && obj_form.findSubItem(col_info.columnName).controlType.equalsIgnoreCase("051") ) ) )
		{
			if(flag)
			{
				tmp = "<label class='add_form_lab' for='"+obj_form.subAreas[0].tablePrefix+"_"+col_info.columnName+"'>"+col_info.displayName+":</label>"+"<select name='"+obj_form.subAreas[0].tablePrefix+"_"+col_info.columnName+"' id='"+obj_form.subAreas[0].tablePrefix+"_"+col_info.columnName+"'   multiple reg='"+reg+"' title='"+col_info.displayName+"' data-role='none' class='add_form_select'>"+
					"<option >选择"+col_info.displayName+"</option>"+CodeTable.buildOptions(col_info.itemOptionSourceId,value,request)+"</select>";
			}
			else
			{
				tmp = "<label class='add_form_lab' for='"+obj_form.mainArea.tablePrefix+"_"+col_info.columnName+"'>"+col_info.displayName+":</label>"+"<select name='"+obj_form.mainArea.tablePrefix+"_"+col_info.columnName+"' id='"+obj_form.mainArea.tablePrefix+"_"+col_info.columnName+"'   multiple reg='"+reg+"' title='"+col_info.displayName+"' data-role='none' class='add_form_select'>"+
					"<option >选择"+col_info.displayName+"</option>"+CodeTable.buildOptions(col_info.itemOptionSourceId,value,request)+"</select>";
			}
			return tmp;
		}
		//下拉checkbox  multiple
		if( (    (  (!flag) && obj_form.findItem(col_info.columnName).controlType.equalsIgnoreCase("052") )
				|| ((flag) && obj_form.findSubItem(col_info.columnName).controlType.equalsIgnoreCase("052") ) ) )
		{
			if(flag)
			{
				tmp = "<label class='add_form_lab' for='"+obj_form.subAreas[0].tablePrefix+"_"+col_info.columnName+"'>"+col_info.displayName+":</label>"+"<select name='"+obj_form.subAreas[0].tablePrefix+"_"+col_info.columnName+"' id='"+obj_form.subAreas[0].tablePrefix+"_"+col_info.columnName+"'   multiple reg='"+reg+"' title='"+col_info.displayName+"' data-role='none' class='add_form_select'>"+
					"<option >选择"+col_info.displayName+"</option>"+CodeTable.buildOptions(col_info.itemOptionSourceId,value,request)+"</select>";
			}
			else
			{
				tmp = "<label class='add_form_lab' for='"+obj_form.mainArea.tablePrefix+"_"+col_info.columnName+"'>"+col_info.displayName+":</label>"+"<select name='"+obj_form.mainArea.tablePrefix+"_"+col_info.columnName+"' id='"+obj_form.mainArea.tablePrefix+"_"+col_info.columnName+"'   multiple reg='"+reg+"' title='"+col_info.displayName+"' data-role='none' class='add_form_select'>"+
					"<option >选择"+col_info.displayName+"</option>"+CodeTable.buildOptions(col_info.itemOptionSourceId,value,request)+"</select>";
			}
			return tmp;
		}
		//弹出式选择
		if(    (  (isPopEnabled(flag,obj_form,col_info)) && (!flag) && obj_form.findItem(col_info.columnName).controlType.equalsIgnoreCase("120") )
				|| ( (isPopEnabled(flag,obj_form,col_info)) && (flag) && obj_form.findSubItem(col_info.columnName).controlType.equalsIgnoreCase("120") ) )
		{		
			// Control type 120 with is_pop_m 0 skips this branch, and since 120 matches none of
			// the later checks the field ends as a plain input.
			return buildPopupHtml(flag,col_info,obj_form,value,reg,style);
		}
		//日期控件
		if( (    (  (!flag) && obj_form.findItem(col_info.columnName).controlType.equalsIgnoreCase("130") )
				|| ((flag) && obj_form.findSubItem(col_info.columnName).controlType.equalsIgnoreCase("130") ) ))
		{
			if(flag)
			{
				// Date and date-time boxes are read-only text inputs whose data-role names the
				// picker.
				tmp = "<label class='add_form_lab' for='"+obj_form.subAreas[0].tablePrefix+"_"+col_info.columnName+"'>"+col_info.displayName+":</label>"+"<input type='text' data-role='datebox' name='"+obj_form.subAreas[0].tablePrefix+"_"+col_info.columnName+"' id='"+obj_form.subAreas[0].tablePrefix+"_"+col_info.columnName+"' data-inline='true' readonly  value='"+value+"' reg='"+reg+"' title='"+col_info.displayName+"' data-role='none' class='add_form_input'>";
			}
			else
			{
				tmp = "<label class='add_form_lab' for='"+obj_form.mainArea.tablePrefix+"_"+col_info.columnName+"'>"+col_info.displayName+":</label>"+"<input type='text' data-role='datebox' name='"+obj_form.mainArea.tablePrefix+"_"+col_info.columnName+"' id='"+obj_form.mainArea.tablePrefix+"_"+col_info.columnName+"' data-inline='true' readonly  value='"+value+"' reg='"+reg+"' title='"+col_info.displayName+"' data-role='none' class='add_form_input'>";
			}
			return tmp;
		}
		//日期时间控件
		if( (    (  (!flag) && obj_form.findItem(col_info.columnName).controlType.equalsIgnoreCase("131") )
				|| ((flag) && obj_form.findSubItem(col_info.columnName).controlType.equalsIgnoreCase("131") ) ))
		{
			if(flag)
			{
				tmp = "<label class='add_form_lab' for='"+obj_form.subAreas[0].tablePrefix+"_"+col_info.columnName+"'>"+col_info.displayName+":</label>"+"<input type='text' data-role='datetimebox' name='"+obj_form.subAreas[0].tablePrefix+"_"+col_info.columnName+"' id='"+obj_form.subAreas[0].tablePrefix+"_"+col_info.columnName+"' data-inline='true' readonly  value='"+value+"' reg='"+reg+"' title='"+col_info.displayName+"' data-role='none' class='add_form_input'>";
			}
			else
			{
				tmp = "<label class='add_form_lab' for='"+obj_form.mainArea.tablePrefix+"_"+col_info.columnName+"'>"+col_info.displayName+":</label>"+"<input type='text' data-role='datetimebox' name='"+obj_form.mainArea.tablePrefix+"_"+col_info.columnName+"' id='"+obj_form.mainArea.tablePrefix+"_"+col_info.columnName+"' data-inline='true' readonly  value='"+value+"' reg='"+reg+"' title='"+col_info.displayName+"' data-role='none' class='add_form_input'>";
			}
			return tmp;
		}
		//常规文本等
		return buildInputHtml(flag,col_info,obj_form,value,reg);
	}	
	
	/**
	 * Number columns (types 2 and 6) get input type number and others text. onChangeFields lists
	 * formula items to recompute: for main prefix m and amount,tax the input gets
	 * onchange='_count_m_amount(this);_count_m_tax(this);', calling the buildCalcScript functions,
	 * which test this.name to pick a rule.
	 */
	private static String buildInputHtml(boolean flag,ColumnInfo col_info ,BillForm obj_form,String value,String reg)
	{
		String tmp= "";
		if(flag)
		{
			tmp =  "<label class='add_form_lab' for='"+obj_form.subAreas[0].tablePrefix+"_"+col_info.columnName+"'>"+col_info.displayName+":</label>"+"<input type='"+(!col_info.columnType.equalsIgnoreCase("2") && !col_info.columnType.equalsIgnoreCase("6")?"text":"number")+"' name='"+obj_form.subAreas[0].tablePrefix+"_"+col_info.columnName+"' id='"+obj_form.subAreas[0].tablePrefix+"_"+col_info.columnName+"' data-inline='true' "+(readonlyAttr(flag?obj_form.findSubItem(col_info.columnName):obj_form.findItem(col_info.columnName)))+"  value='"+value+"' reg='"+reg+"' title='"+col_info.displayName+"' ";
		}
		else
		{
			tmp =  "<label class='add_form_lab' for='"+obj_form.mainArea.tablePrefix+"_"+col_info.columnName+"'>"+col_info.displayName+":</label>"+"<input type='"+(!col_info.columnType.equalsIgnoreCase("2") && !col_info.columnType.equalsIgnoreCase("6")?"text":"number")+"' name='"+obj_form.mainArea.tablePrefix+"_"+col_info.columnName+"' id='"+obj_form.mainArea.tablePrefix+"_"+col_info.columnName+"' data-inline='true' "+(readonlyAttr(flag?obj_form.findSubItem(col_info.columnName):obj_form.findItem(col_info.columnName)))+"  value='"+value+"' reg='"+reg+"' title='"+col_info.displayName+"' ";
		}
		
		String[] filteredColumns = null;
		if(flag && (!StringUtil.isEmpty(obj_form.findSubItem(col_info.columnName).onChangeFields)))
		{
			filteredColumns = obj_form.findSubItem(col_info.columnName).onChangeFields.split(",");
		}
		else if((!flag) && (!StringUtil.isEmpty(obj_form.findItem(col_info.columnName).onChangeFields)))
		{
			filteredColumns = obj_form.findItem(col_info.columnName).onChangeFields.split(",");
		}		
		
		if(filteredColumns!=null)
		{
			tmp = tmp + " onchange='";
			for(int i=0;i<filteredColumns.length;i++)
			{
				if(flag)
				{
					tmp = tmp + "_sub_count_"+obj_form.subAreas[0].tablePrefix+"_"+filteredColumns[i]+"(this);";
				}
				else
				{
					tmp = tmp + "_count_"+obj_form.mainArea.tablePrefix+"_"+filteredColumns[i]+"(this);";
				}				
			}
			tmp = tmp+"'";
		}
		
		// The tag is left open above so the optional onchange attribute can be added before it is
		// closed here.
		tmp = tmp + " data-role='none' class='add_form_input'>";
		return tmp;
	}
	
	/**
	 * Renders a popup-backed input: a label, a text input and an image whose onclick calls
	 * getPopup with the field name, title, the _addModul or _modifyModul module, the item's popup
	 * settings, related field ids and titles, the return page (add_page, edit_page, add_sub_page
	 * or edit_sub_page), pop_replace_item, both prefixes and the related field names.
	 */
	private static String buildPopupHtml(boolean flag , ColumnInfo col_info ,BillForm obj_form,String value,String reg,String style)
	{
		PopupConfig popupConfig = new PopupConfig();
		if(flag)
		{
			popupConfig.loadPopup(obj_form.findSubItem(col_info.columnName).popupConfig);	
		}
		else
		{
			popupConfig.loadPopup(obj_form.findItem(col_info.columnName).popupConfig);
		}
		
		String ids = "";
		String names = "";
		String titles = "";
		
		// Titles are looked up in the main area's table definition, even for fields qualified with
		// the sub table.
		TableDefine main_table_de =  TableDefCache.getTableDefine(obj_form.mainArea.defineName);
		
		// For each related field, the name is qualified by BringItems with the main table when
		// source is main and with the sub table otherwise; ids, names and titles are comma-joined
		// and their trailing commas removed below.
		if(flag)
		{
			if(obj_form.findSubItem(col_info.columnName).relatedFields!=null)
			{
				for(int mm=0;mm<obj_form.findSubItem(col_info.columnName).relatedFields.length;mm++)
				{
					ids= ids + obj_form.findSubItem(col_info.columnName).relatedFields[mm].itemId+",";
					names = names + obj_form.findSubItem(col_info.columnName).relatedFields[mm].fieldName.trim()+",";
					if(obj_form.findSubItem(col_info.columnName).relatedFields[mm].source.equals("main"))
					{
						titles = titles+main_table_de.getColumnDescription(BringItems.qualify(obj_form.mainArea.tableName,obj_form.findSubItem(col_info.columnName).relatedFields[mm].fieldName.trim()))+",";
					}
					else
					{
						titles = titles+main_table_de.getColumnDescription(BringItems.qualify(obj_form.subAreas[0].tableName,obj_form.findSubItem(col_info.columnName).relatedFields[mm].fieldName.trim()))+",";
					}
				}
			}
		}
		else
		{
			if(obj_form.findItem(col_info.columnName).relatedFields!=null)
			{
				for(int mm=0;mm<obj_form.findItem(col_info.columnName).relatedFields.length;mm++)
				{
					ids= ids + obj_form.findItem(col_info.columnName).relatedFields[mm].itemId+",";
					names = names + obj_form.findItem(col_info.columnName).relatedFields[mm].fieldName.trim()+",";
					if(obj_form.findItem(col_info.columnName).relatedFields[mm].source.equals("main"))
					{
						titles = titles+main_table_de.getColumnDescription(BringItems.qualify(obj_form.mainArea.tableName,obj_form.findItem(col_info.columnName).relatedFields[mm].fieldName.trim()))+",";
					}
					else
					{
						titles = titles+main_table_de.getColumnDescription(BringItems.qualify(obj_form.subAreas[0].tableName,obj_form.findItem(col_info.columnName).relatedFields[mm].fieldName.trim()))+",";
					}
				}
			}
		}
		if(!StringUtil.isEmpty(ids))
		{
			ids=ids.substring(0,ids.length()-1);
		}
		if(!StringUtil.isEmpty(names))
		{
			names=names.substring(0,names.length()-1);
		}
		if(!StringUtil.isEmpty(titles))
		{
			titles=titles.substring(0,titles.length()-1);
		}
		
		String tmp;
		String onclick;
		if(flag)
		{
			if(style.equalsIgnoreCase("add"))
			{
				// Add-style sub popups name the _addModul module and return to add_sub_page.
				tmp = " <label class='add_form_lab' for='"+obj_form.subAreas[0].tablePrefix+"_"+col_info.columnName+"' id='"+obj_form.subAreas[0].tablePrefix+"_"+col_info.columnName+"_lab'>"+col_info.displayName+":</label>"
					+"<span><input type='text' name='"+obj_form.subAreas[0].tablePrefix+"_"+col_info.columnName+"' id='"+obj_form.subAreas[0].tablePrefix+"_"+col_info.columnName+"' data-inline='true' "+readonlyAttr(obj_form.findSubItem(col_info.columnName))
					+" placeholder='请选择"+col_info.displayName+"' value='"+value+"' reg='"+reg+"' title='"+col_info.displayName+"'  data-role='none' class='add_form_input_pop'";
				onclick = "onclick='getPopup(\""+obj_form.subAreas[0].tablePrefix+"_"+col_info.columnName+"\",\""+col_info.displayName+"\",\""+obj_form.mainArea.tableName+"_addModul\",\""+obj_form.findSubItem(col_info.columnName).popupConfig+"\",\""+obj_form.findSubItem(col_info.columnName).popupFilter+"\",\""+obj_form.findSubItem(col_info.columnName).codeTable+"\",\""+ids+"\",\""+titles+"\",\"\",\"add_sub_page\",\""
					+ (!StringUtil.isEmpty(StringUtil.getAttrValue(obj_form.findSubItem(col_info.columnName).attributes,"pop_replace_item"))?StringUtil.getAttrValue(obj_form.findSubItem(col_info.columnName).attributes,"pop_replace_item"):"") +"\",\""
					+ obj_form.subAreas[0].tablePrefix +"\",\""
					+ obj_form.mainArea.tablePrefix  +"\",\""
					+names+"\");return false;'";				
			}
			else
			{
				// In update style a non-empty value adds a button calling clearPupSelect with the
				// item's codeTable and prefix; add style never shows it.
				tmp = " <label class='add_form_lab' for='"+obj_form.subAreas[0].tablePrefix+"_"+col_info.columnName+"' id='"+obj_form.subAreas[0].tablePrefix+"_"+col_info.columnName+"_lab'>"+col_info.displayName+":"
					+(!StringUtil.isEmpty(value)?"<button id='qkbtn_"+obj_form.subAreas[0].tablePrefix+"_"+col_info.columnName+"' onclick='clearPupSelect(\"qkbtn_"+obj_form.subAreas[0].tablePrefix+"_"+col_info.columnName+"\",\""+obj_form.findSubItem(col_info.columnName).codeTable+"\",\""+obj_form.subAreas[0].tablePrefix+"\");return false;' data-role='none' class='clear_pop_select_btn'>清空已选</button>":"")
					+"</label>"
					+"<span><input type='text' name='"+obj_form.subAreas[0].tablePrefix+"_"+col_info.columnName+"' id='"+obj_form.subAreas[0].tablePrefix+"_"+col_info.columnName+"' data-inline='true' "+readonlyAttr(obj_form.findSubItem(col_info.columnName))
					+" placeholder='请选择"+col_info.displayName+"' value='"+value+"' reg='"+reg+"' title='"+col_info.displayName+"'  data-role='none' class='add_form_input_pop'";
				onclick = "onclick='getPopup(\""+obj_form.subAreas[0].tablePrefix+"_"+col_info.columnName+"\",\""+col_info.displayName+"\",\""+obj_form.mainArea.tableName+"_modifyModul\",\""+obj_form.findSubItem(col_info.columnName).popupConfig+"\",\""+obj_form.findSubItem(col_info.columnName).popupFilter+"\",\""+obj_form.findSubItem(col_info.columnName).codeTable+"\",\""+ids+"\",\""+titles+"\",\"\",\"edit_sub_page\",\""
					+ (!StringUtil.isEmpty(StringUtil.getAttrValue(obj_form.findSubItem(col_info.columnName).attributes,"pop_replace_item"))?StringUtil.getAttrValue(obj_form.findSubItem(col_info.columnName).attributes,"pop_replace_item"):"") +"\",\""
					+ obj_form.subAreas[0].tablePrefix +"\",\""
					+ obj_form.mainArea.tablePrefix  +"\",\""
					+names+"\");return false;'";
			}			
		}
		else
		{
			if(style.equalsIgnoreCase("add"))
			{
				tmp = "<label class='add_form_lab' for='"+obj_form.mainArea.tablePrefix+"_"+col_info.columnName+"' id='"+obj_form.mainArea.tablePrefix+"_"+col_info.columnName+"_lab'>"+col_info.displayName+":</label>"
					+"<span><input type='text' name='"+obj_form.mainArea.tablePrefix+"_"+col_info.columnName+"' id='"+obj_form.mainArea.tablePrefix+"_"+col_info.columnName+"' data-inline='true' "+readonlyAttr(obj_form.findItem(col_info.columnName))
					+" placeholder='请选择"+col_info.displayName+"' value='"+value+"' reg='"+reg+"' title='"+col_info.displayName+"'  data-role='none' class='add_form_input_pop'";
				onclick = "onclick='getPopup(\""+obj_form.mainArea.tablePrefix+"_"+col_info.columnName+"\",\""+col_info.displayName+"\",\""+obj_form.mainArea.tableName+"_addModul\",\""+obj_form.findItem(col_info.columnName).popupConfig+"\",\""+obj_form.findItem(col_info.columnName).popupFilter+"\",\""+obj_form.findItem(col_info.columnName).codeTable+"\",\""+ids+"\",\""+titles+"\",\"\",\"add_page\",\""
					+ (!StringUtil.isEmpty(StringUtil.getAttrValue(obj_form.findItem(col_info.columnName).attributes,"pop_replace_item"))?StringUtil.getAttrValue(obj_form.findItem(col_info.columnName).attributes,"pop_replace_item"):"") +"\",\""
					+ obj_form.mainArea.tablePrefix +"\",\""
					+ obj_form.mainArea.tablePrefix  +"\",\""
					+names+"\");return false;'";				
			}
			else
			{
				tmp = " <label class='add_form_lab' for='"+obj_form.mainArea.tablePrefix+"_"+col_info.columnName+"' id='"+obj_form.mainArea.tablePrefix+"_"+col_info.columnName+"_lab'>"+col_info.displayName+":"
					+(!StringUtil.isEmpty(value)?"<button id='qkbtn_"+obj_form.mainArea.tablePrefix+"_"+col_info.columnName+"' onclick='clearPupSelect(\"qkbtn_"+obj_form.mainArea.tablePrefix+"_"+col_info.columnName+"\",\""+obj_form.findItem(col_info.columnName).codeTable+"\",\""+obj_form.mainArea.tablePrefix+"\");return false;' data-role='none' class='clear_pop_select_btn'>清空已选</button>":"")
					+"</label>"
					+"<span><input type='text' name='"+obj_form.mainArea.tablePrefix+"_"+col_info.columnName+"' id='"+obj_form.mainArea.tablePrefix+"_"+col_info.columnName+"' data-inline='true' "+readonlyAttr(obj_form.findItem(col_info.columnName))
					+" placeholder='请选择"+col_info.displayName+"' value='"+value+"' reg='"+reg+"' title='"+col_info.displayName+"'   data-role='none' class='add_form_input_pop'";
				onclick = "onclick='getPopup(\""+obj_form.mainArea.tablePrefix+"_"+col_info.columnName+"\",\""+col_info.displayName+"\",\""+obj_form.mainArea.tableName+"_modifyModul\",\""+obj_form.findItem(col_info.columnName).popupConfig+"\",\""+obj_form.findItem(col_info.columnName).popupFilter+"\",\""+obj_form.findItem(col_info.columnName).codeTable+"\",\""+ids+"\",\""+titles+"\",\"\",\"edit_page\",\""
					+ (!StringUtil.isEmpty(StringUtil.getAttrValue(obj_form.findItem(col_info.columnName).attributes,"pop_replace_item"))?StringUtil.getAttrValue(obj_form.findItem(col_info.columnName).attributes,"pop_replace_item"):"") +"\",\""
					+ obj_form.mainArea.tablePrefix +"\",\""
					+ obj_form.mainArea.tablePrefix  +"\",\""
					+names+"\");return false;'";
			}
		}
		
		String[] filteredColumns = null;
		if(flag && (!StringUtil.isEmpty(obj_form.findSubItem(col_info.columnName).onChangeFields)))
		{
			filteredColumns = obj_form.findSubItem(col_info.columnName).onChangeFields.split(",");
		}
		else if((!flag) && (!StringUtil.isEmpty(obj_form.findItem(col_info.columnName).onChangeFields)))
		{
			filteredColumns = obj_form.findItem(col_info.columnName).onChangeFields.split(",");
		}	
		if(filteredColumns!=null)
		{
			tmp = tmp + " onchange='";
			for(int i=0;i<filteredColumns.length;i++)
			{
				if(flag)
				{
					tmp = tmp + "_sub_count_"+obj_form.subAreas[0].tablePrefix+"_"+filteredColumns[i]+"(this);";
				}
				else
				{
					tmp = tmp + "_count_"+obj_form.mainArea.tablePrefix+"_"+filteredColumns[i]+"(this);";
				}					
			}			
			tmp = tmp + "'";
		}		
		
		// The input tag closes here after the optional onchange, and the choose image carries the
		// getPopup onclick.
		tmp = tmp + "><img src='img/pop_add.png' class='btn_pop_choose' "+onclick+"></span>";
    	return tmp;
	}
	
	/**
	 * Writes a hidden input named and identified as prefix_column with the value as given; flag
	 * selects the sub-area prefix.
	 */
	private static String buildHiddenInput(boolean flag,ColumnInfo col_info,BillForm obj_form,String value)
	{
		String tmp;
		if(flag)
		{
			tmp = "<input type='hidden' name='"+obj_form.subAreas[0].tablePrefix+"_"+col_info.columnName+"' id='"+obj_form.subAreas[0].tablePrefix+"_"+col_info.columnName+"' value='"+value+"'>";
		}
		else
		{
			tmp = "<input type='hidden' name='"+obj_form.mainArea.tablePrefix+"_"+col_info.columnName+"' id='"+obj_form.mainArea.tablePrefix+"_"+col_info.columnName+"' value='"+value+"'>";
		}
		return tmp;
	}
	
	/**
	 * 解析默认值中的关键字,如getdate、getuserid等
	 */
	private static String getDefaultValue(UserContext uc,ColumnInfo col_info)
	{
		// Keywords match after trim, ignoring case. The date keywords cut fixed positions of
		// StringUtil.today and currentTime: on a yyyy-MM-dd today value 0–7 gives year and month
		// and 5–7 the month, and on a yyyy-MM-dd HH:mm currentTime value 11–16 gives the time and
		// 0–16 date and time.
		if(col_info.defaultValue.trim().equalsIgnoreCase("getyearmonth"))
		{
			return StringUtil.today().substring(0,7);
		}
		if(col_info.defaultValue.trim().equalsIgnoreCase("getmonth"))
		{
			return StringUtil.today().substring(5,7);
		}
		if(col_info.defaultValue.trim().equalsIgnoreCase("getuserbm"))
		{
			// User keywords read this UserContext: department code, user id and user IP directly,
			// department and user names through CodeTable.
			return uc.deptCode;
		}
		if(col_info.defaultValue.trim().equalsIgnoreCase("getuserid"))
		{
			return uc.userId;
		}
		if(col_info.defaultValue.trim().equalsIgnoreCase("getuserip"))
		{
			return uc.userIp;
		}
		if(col_info.defaultValue.trim().equalsIgnoreCase("getuserbmmc"))
		{
			return CodeTable.getDeptName(uc.deptCode);
		}
		if(col_info.defaultValue.trim().equalsIgnoreCase("getusermc"))
		{
			return CodeTable.getUserName(uc.userId);
		}
		if(col_info.defaultValue.trim().equalsIgnoreCase("getdate"))
		{
			return StringUtil.today();
		}
		if(col_info.defaultValue.trim().equalsIgnoreCase("gettime"))
		{
			return StringUtil.currentTime().substring(11,16);
		}
		if(col_info.defaultValue.trim().equalsIgnoreCase("getdatetime"))
		{
			return StringUtil.currentTime().substring(0,16);
		}
		if(col_info.defaultValue.trim().equalsIgnoreCase("getyear"))
		{
			return StringUtil.currentYear();
		}
		// selectall applies only to the listed item types; it joins every even-indexed entry of
		// CodeTable.getValues, so A,Alpha,B,Beta yields A,B, with a trailing comma.
		if(col_info.defaultValue.trim().equalsIgnoreCase("selectall")
				&& (col_info.formItemType.equalsIgnoreCase("031") || col_info.formItemType.equalsIgnoreCase("051") || col_info.formItemType.equalsIgnoreCase("051")))
		{
			String values="";
			String codes[] = CodeTable.getValues(col_info.itemOptionSourceId);
			if(codes!=null && codes.length>0)
			{
				for(int i=0;i<codes.length;i+=2)
				{
					values=values+codes[i]+",";
				}
			}
			return values;
		}
		// Any other default, a literal value included, is returned as written.
		return col_info.defaultValue;
	}
	
	/**
	 * Matches ignoring case and returns the column's own spelling, so only a defined column name
	 * reaches the WHERE clause renderList builds; an unknown name throws.
	 */
	private static String findColumnName(TableDefine td,String name) throws Exception
	{
		for(int i=0;i<td.columns.size();i++)
		{
			if(td.columns.get(i).columnName.equalsIgnoreCase(name))
			{
				return td.columns.get(i).columnName;
			}
		}
		throw new Exception("无效的字段:"+name);
	}
	
	/**
	 * Empty input becomes 0; otherwise the trimmed text is parsed as BigDecimal and written in
	 * plain notation, so ' 1.5E3 ' gives 1500. Text that is no number throws NumberFormatException
	 * while the SQL is still being built, so nothing of the batch is executed.
	 */
	private static String sqlNumber(String value)
	{
		if(StringUtil.isEmpty(value))
		{
			return "0";
		}
		return new BigDecimal(value.trim()).toPlainString();
	}
	
	/**
	 * Adds the readonly attribute only when the item's readonly value is 1.
	 */
	private static String readonlyAttr(FormItem item)
	{
		if(item.readonly.equalsIgnoreCase("1"))
		{
			return "readonly";
		}
		return "";
	}
	
	/**
	 * 手机端登录地址
	 */
	public static String getMobileLoginUrl()
	{
		// Returns an empty string unless both xt_enetip and xt_xtxx yield a value; login's failure
		// replies send this as addr.
		String url = "";
		String eid[] = DbQuery.query("select zhanghao from xt_enetip where id='001'");
		String sn[] = DbQuery.query("select (case when xlh='82782652' then free_sn else xlh end) from xt_xtxx where id='1'");
		if(eid.length>0 && sn.length>0)
		{
			url = "http://enet.vendor.example/mlogin.html?eid="+eid[0]+"&sn="+sn[0];
		}
		return url;
	}
	
	/**
	 * 客户端下载地址
	 */
	public static String getDownloadUrl()
	{
		// Both download addresses come from productType and productCode read through ConfigReader
		// and differ only in the page named.
		String productType = ConfigReader.getValue("productType");
		String productCode = ConfigReader.getValue("productCode");
		return "http://enet.vendor.example/download.html?productType="+productType+"&productCode="+productCode+"";
	}
	
	/**
	 * 苹果客户端下载地址
	 */
	public static String getAppleDownloadUrl()
	{
		String productType = ConfigReader.getValue("productType");
		String productCode = ConfigReader.getValue("productCode");
		return "http://enet.vendor.example/downloadforapple.html?productType="+productType+"&productCode="+productCode+"";
	}
	
	/**
	 * Posts eid, sn and zhanghao as form fields with GBK encoding and returns HttpPoster's reply
	 * text; callers trim and test it for emptiness.
	 */
	private static String postToEnet(String url,String eid,String sn,String zhanghao)
	{
		Map<String,String> map = new HashMap<String,String>();
		map.put("eid",eid);
		map.put("sn",sn);
		map.put("zhanghao",zhanghao);
		return HttpPoster.post(url,map,"GBK");
	}
	
	/**
	 * Returns the object the store holds for the token cast to HttpSession, or null when there is
	 * none.
	 */
	private static HttpSession getStoredSession(String token)
	{
		if(Api.getObjFromStore(token)!=null)
		{
			return (HttpSession)Api.getObjFromStore(token);
		}
		return null;
	}
	
	/**
	 * Copies the five login attributes into the request's own session and gives that session a
	 * 360-second idle timeout, six minutes; the stored session keeps its own timeout. A null
	 * session copies nothing.
	 */
	private static void copySessionAttributes(HttpServletRequest request,HttpSession session)
	{
		if(session!=null)
		{
			request.getSession().setAttribute("login",session.getAttribute("login"));
			request.getSession().setAttribute("zhanghao",session.getAttribute("zhanghao"));
			request.getSession().setAttribute("userId",session.getAttribute("userId"));
			request.getSession().setAttribute("userInfo",session.getAttribute("userInfo"));
			request.getSession().setAttribute("userQxz",session.getAttribute("userQxz"));
			request.getSession().setMaxInactiveInterval(360);
		}
	}
	
	/**
	 * 查询E网账号
	 */
	public static void queryEnetCompany(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		// Posts zhanghao with method queryCN and writes the trimmed reply.
		response.setHeader("Cache-Control","no-cache"); 
		response.setHeader("Pragma","no-cache"); 
		response.setContentType("text/html; charset=UTF-8");
		PrintWriter out = response.getWriter();
		String url = "http://eip.vendor.example/enetip.jsp";
		String zhanghao = request.getParameter("zhanghao");
		Map<String,String> map = new HashMap<String,String>();
		map.put("zhanghao",zhanghao);
		map.put("method","queryCN");
		String result = HttpPoster.post(url,map,"GBK");
		if(!StringUtil.isEmpty(result))
		{
			result = result.trim();
		}
		out.write(result);
		out.close();
	}
	
	/**
	 * 注册E网账号
	 */
	public static void registerEnetAccount(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		response.setHeader("Cache-Control","no-cache"); 
		response.setHeader("Pragma","no-cache"); 
		response.setContentType("text/html; charset=UTF-8");
		PrintWriter out = response.getWriter();
		// Registers the account with two remote endpoints using the same fields; only when both
		// answer exactly 1 does it store the account in xt_enetip, store the sn value as
		// xt_xtxx.free_sn, then reload and start EnetIpMonitor. The client receives the first
		// endpoint's answer.
		String eip_url = "http://eip.vendor.example/enetip.jsp";
		String company_url = "http://enet.vendor.example/create_default_company_info.jsp";
		String zhanghao = request.getParameter("zhanghao");
		String gsmc = request.getParameter("gsmc");
		String client_name = URLEncoder.encode(gsmc,"utf-8");
		String gsdz = request.getParameter("gsdz");
		String gsdh = request.getParameter("gsdh");
		String lxr = request.getParameter("lxr");
		String sjh = request.getParameter("sjh");
		String email = request.getParameter("email");
		// The CASE returns the escaped zhanghao instead of xlh for one stored xlh value; the
		// result is posted as sn and saved as free_sn.
		String sn[] = DbQuery.query("select (case when xlh='82782652' then '"+StringUtil.escapeSql(zhanghao)+"' else xlh end) from xt_xtxx where id='1'");
		Map<String,String> map = new HashMap<String,String>();
		String key = "ENET_API_KEY_PLACEHOLDER";
		map.put("zhanghao",zhanghao);
		map.put("client_name",client_name);
		map.put("eid",zhanghao);
		// This sn entry is replaced below, since HashMap keeps the last put for a key; the posted
		// sn is sn[0] trimmed.
		map.put("sn",zhanghao);
		// gsmc is posted as received, while client_name carries its UTF-8 URL-encoded form.
		map.put("gsmc",request.getParameter("gsmc"));
		map.put("gsdz",gsdz);
		map.put("gsdh",gsdh);
		map.put("lxr",lxr);
		map.put("sjh",sjh);
		map.put("email",email);
		map.put("sn",sn[0].trim());
		map.put("key",key);
		map.put("method","registerCN");
		String eip_result = HttpPoster.post(eip_url,map,"GBK");
		if(!StringUtil.isEmpty(eip_result))
		{
			eip_result = eip_result.trim();
		}
		String company_result = HttpPoster.post(company_url,map,"GBK");
		if(!StringUtil.isEmpty(company_result))
		{
			company_result = company_result.trim();
		}
		if("1".equals(eip_result) && "1".equals(company_result))
		{
			String exec_sql = "update xt_enetip set status='0',zhanghao='"+StringUtil.escapeSql(zhanghao)+"',passwd='"+StringUtil.escapeSql(zhanghao)+"123456',port='"+String.valueOf(request.getServerPort())+"' where id='001' ";
			// Both updates run in one execute call, joined through the trailing space of the first
			// statement.
			DbExecutor.execute(exec_sql+"update xt_xtxx set free_sn='"+StringUtil.escapeSql(sn[0])+"' where id='1'");
			EnetIpMonitor.loadConfigFromDb();
			EnetIpMonitor.start();
		}
		out.write(eip_result);
		out.close();
	}
	
	/**
	 * 网络配置向导信息
	 */
	public static void getNetworkGuide(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		// Gathers the network guide values: the public address from EnetIpMonitor's ip.jsp, the
		// local host address, a gateway found by findGatewayIp, the server port, a router select
		// from buildRouterSelect and the text returned for getLuyouQQ, all jsEscaped into one
		// literal.
		response.setHeader("Cache-Control","no-cache"); 
		response.setHeader("Pragma","no-cache"); 
		response.setContentType("text/html; charset=UTF-8");
		PrintWriter out = response.getWriter();
		String server_ip = HttpPoster.post(EnetIpMonitor.getBaseUrl()+"ip.jsp",new HashMap<String,String>(),"GBK");
		if(!StringUtil.isEmpty(server_ip))
		{
			server_ip = server_ip.trim();
		}
		// The local address is what InetAddress.getLocalHost resolves to, and it also sets the
		// prefix findGatewayIp searches for.
		InetAddress localHost = InetAddress.getLocalHost();
		String local_ip = localHost.getHostAddress();
		String gateway_ip = findGatewayIp(local_ip);
		String port = String.valueOf(request.getServerPort());
		String router_list = buildRouterSelect();
		HashMap<String,String> map = new HashMap<String,String>();
		map.put("method","getLuyouQQ");
		String qq = HttpPoster.post(EnetIpMonitor.getBaseUrl()+"enet_luyou_guide.jsp",map,"GBK");
		if(!StringUtil.isEmpty(qq))
		{
			qq = qq.trim();
		}
		out.print("({localIp:'"+StringUtil.jsEscape(local_ip)+"',serverIp:'"+StringUtil.jsEscape(server_ip)+"',luyouIp:'"+StringUtil.jsEscape(gateway_ip)+"',port:'"+StringUtil.jsEscape(port)+"',luyouList:'"+StringUtil.jsEscape(router_list)+"',qq:'"+StringUtil.jsEscape(qq)+"'})");
		out.close();
	}
	
	/**
	 * 从ipconfig输出中找出与本机同网段的另一个地址(网关)
	 */
	private static String findGatewayIp(String local_ip)
	{
		// The prefix keeps the local address up to its last dot, so a.b.c.20 gives a.b.c.; the
		// first ipconfig line containing that prefix but not the local address is taken, and the
		// text after its last colon is returned trimmed, such as a.b.c.1. If the command fails,
		// the result stays empty.
		String prefix = local_ip.substring(0,local_ip.lastIndexOf(".")+1);
		String result = "";
		try
		{
			Process process = Runtime.getRuntime().exec("cmd /c ipconfig");
			InputStreamReader isr = new InputStreamReader(process.getInputStream());
			BufferedReader br = new BufferedReader(isr);
			for(String line = br.readLine();line!=null;line = br.readLine())
			{
				String trimmed = line.trim();
				if(trimmed.indexOf(prefix)>=0 && trimmed.indexOf(local_ip)<0)
				{
					result = trimmed;
					break;
				}
			}
			br.close();
			isr.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		if(result.indexOf(":")>=0)
		{
			result = result.substring(result.lastIndexOf(":")+1,result.length());
		}
		if(!StringUtil.isEmpty(result))
		{
			result = result.trim();
		}
		return result;
	}
	
	/**
	 * 路由器型号下拉框
	 */
	private static String buildRouterSelect()
	{
		// Entries of the remote list are separated by ; and shaped value|label: x|Model X becomes
		// an option whose value is the whole entry x|Model X and whose text is Model X. An empty
		// list leaves only the placeholder option.
		HashMap<String,String> map = new HashMap<String,String>();
		map.put("method","getLuyouList");
		String list = HttpPoster.post(EnetIpMonitor.getBaseUrl()+"enet_luyou_guide.jsp",map,"GBK");
		if(!StringUtil.isEmpty(list))
		{
			list = list.trim();
		}
		String routers[] = StringUtil.isEmpty(list)?new String[0]:list.split(";");
		String html = "<select id=\"select_luyou\" onchange=\"go_to_lyguide('"+EnetIpMonitor.getBaseUrl()+"');\">";
		html = html+"<option value=''>--请选择--</option>";
		if(routers.length>0)
		{
			for(int i=0;i<routers.length;i++)
			{
				html = html+"<option value='"+routers[i].trim()+"'>"+routers[i].split("\\|")[1].trim()+"</option>";
			}
		}
		return html+"</select>";
	}
	
	/**
	 * 检测外网是否能访问本服务
	 */
	public static void checkNetAccess(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		// Tests outside reachability by asking ip.jsp for the public address and posting to
		// connect_server.jsp on that address and the request's port; a reply of connect, in any
		// case, sets is_net_access to 1 and answers 1, and anything else answers 0 and leaves the
		// preference unchanged.
		response.setHeader("Cache-Control","no-cache"); 
		response.setHeader("Pragma","no-cache"); 
		response.setContentType("text/html; charset=UTF-8");
		PrintWriter out = response.getWriter();
		String url = EnetIpMonitor.getBaseUrl()+"ip.jsp";
		HashMap<String,String> map = new HashMap<String,String>();
		String server_ip = HttpPoster.post(url,map,"GBK");
		if(!StringUtil.isEmpty(server_ip))
		{
			server_ip = server_ip.trim();
		}
		String port = String.valueOf(request.getServerPort());
		// The same empty field map is posted here as to ip.jsp.
		String result = HttpPoster.post("http://"+server_ip+":"+port+"/emadmin/connect_server.jsp",map,"GBK");
		if(!StringUtil.isEmpty(result))
		{
			result = result.trim();
		}
		if("connect".equalsIgnoreCase(result))
		{
			DbExecutor.execute("update xt_preference set value='1' where name='is_net_access'");
			out.write("1");
		}
		else
		{
			out.write("0");
		}
		out.close();
	}
	
	/**
	 * 提交用户问题
	 */
	public static void reportProblem(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		// Posts the user's error_ms with the sn and eid values from the database and a key, and
		// writes the trimmed reply; both queries must return a row or the [0] index throws.
		response.setHeader("Cache-Control","no-cache"); 
		response.setHeader("Pragma","no-cache"); 
		response.setContentType("text/html; charset=UTF-8");
		PrintWriter out = response.getWriter();
		String url = "http://enet.vendor.example/create_user_problem.jsp";
		String error_ms = request.getParameter("error_ms");
		String sn[] = DbQuery.query("select (case when xlh='82782652' then free_sn else xlh end) from xt_xtxx where id='1'");
		String eid[] = DbQuery.query("select zhanghao from xt_enetip where id='001'");
		Map<String,String> map = new HashMap<String,String>();
		String key = "ENET_API_KEY_PLACEHOLDER";
		map.put("error_ms",error_ms);
		map.put("sn",sn[0].trim());
		map.put("eid",eid[0].trim());
		map.put("key",key);
		String result = HttpPoster.post(url,map,"GBK");
		if(!StringUtil.isEmpty(result))
		{
			result = result.trim();
		}
		out.write(result);
		out.close();
	}
}
