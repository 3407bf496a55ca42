/*
 * Sends one text message through the gateway named in the second element returned by
 * SmsConfig.loadSettings, using the account, password and host held in SmsConfig. Most branches
 * pass the content through GB2312 before handing it to a gateway class, and each returns that
 * gateway's outcome as a boolean. Any exception in any branch is caught at the end and reported as
 * false.
 */
package com.lf.lfbase.messaging;

import cn.net.emay.metone.api.Client;

import com.chinasms.sms.Sender;
import com.lf.lfbase.common.SmsClient;
import com.lf.lfbase.common.HuaXingRuanTongSmsGateway;
import com.lf.lfbase.common.SmsConfig;
import com.lf.lfbase.common.ZhongGuoDuanXinWangSmsGateway;
import com.lf.lfbase.service.Api;

import java.net.URLEncoder;
import java.util.HashMap;

public final class SmsSender {
	/**
	 * 按配置的短信网关类型发送短信
	 * @param destMobiles 手机号码
	 * @param subject 标题
	 * @param content 信息内容
	 * @param expireTime 过期时间
	 * @param errorInfo 返回的错误信息
	 * @return 发送成功为true
	 */
	public static boolean sendSms(String destMobiles, String subject,String content,
			Long expireTime,HashMap errorInfo) {
		try{
			// Names are compared ignoring case; a type matching no branch returns false.
			String[] configInfo = SmsConfig.loadSettings();
			if (configInfo[1].equalsIgnoreCase("yimeitongruan")) {
				//开始发送短信
				if(Api.getDebugStatus()) System.out.println("开始发送sms: "+destMobiles+"  "+content);
			    Client client = new Client(SmsConfig.account);
				if(Api.getDebugStatus()) System.out.println("注册服务："+client.registEx(SmsConfig.password));
				// Registration details are fixed sample values; the results are only printed in
				// debug mode, and this branch returns true when the send answers 0.
				if(Api.getDebugStatus()) System.out.println("注册企业详细信息："+client.registDetailInfo("示例公司", "张三", "01000000000", "13800000000", "contact@mail.example", "01000000000", "示例地址", "000000"));
				int sent = client.sendSMS(new String[]{destMobiles},content);
				if(Api.getDebugStatus()) System.out.println("即时短信："+sent);
				if(Api.getDebugStatus()) System.out.println("注册号码注销:"+client.logout());
				return sent==0;
			}else if(configInfo[1].equalsIgnoreCase("dongfangboxing")){
				SmsClient mSender =new SmsClient(SmsConfig.host,SmsConfig.account,SmsConfig.password);
				// Content is passed through GB2312, the charset the gateway's requests declare.
				String result=mSender.sendSms(destMobiles,new String(content.getBytes("gb2312"),"gb2312")); 
				if(Api.getDebugStatus()) System.out.println(result);
				if( result==null ||(!result.startsWith("0")) ){return false;}else{return true;}
			}else if(configInfo[1].equalsIgnoreCase("chinasms")){
				String result="";
				Sender sender=new Sender(SmsConfig.account,SmsConfig.password);
				// Converting to GB2312 and back replaces characters the charset cannot hold with
				// question marks, so the text checked and sent is what the gateway can encode.
				String sendContent=new String(content.getBytes("gb2312"),"gb2312");

				// 先检查发送内容是否合法
				String checkResult=sender.getUrl(sender.getServer()+"/send/checkcontent.asp?name="+sender.getComName()
						+"&pwd="+sender.getComPwd()+"&content="+URLEncoder.encode(sendContent,"GB2312"));
				// recordError leaves errorInfo untouched when the check reply contains errid=0,
				// which is also the only reply that lets sending continue.
				recordError(checkResult,errorInfo);
				if( checkResult.indexOf("errid=0")<0 ){
					return false;
				}

				// The text goes out in 60-character pieces: 130 characters give 2 full pieces plus
				// a remainder of 10, so three sends of 60, 60 and 10 characters.
				int sendCount=sendContent.length()/60;
				if(sendContent.length()%60>0){sendCount=sendCount+1;}

				for(int piece=0;piece<sendCount;piece++){
					int sendSize=60;
					if(piece==(sendCount-1)){sendSize=sendContent.length()-(piece*60);}
					result=sender.massSend(destMobiles,sendContent.substring(piece*60,(piece*60)+sendSize),"","");
				}

				// Only the reply to the last piece is checked, and num=0 in it marks failure. With
				// empty content no piece is sent, result stays empty and true is returned.
				if(result.indexOf("num=0")<0){
					return true;
				}else{
					recordError(result,errorInfo);
					return false;
				}
			}else if(configInfo[1].equalsIgnoreCase("zhongyidong")) {
				String sContent=new String(content.getBytes("gb2312"),"gb2312");
				// The account setting holds two values joined by its last ampersand: x&y gives x
				// as the first constructor argument and y as the account name. Without an
				// ampersand the substring call throws and the method returns false.
				String sUrl=SmsConfig.account.substring(0,SmsConfig.account.lastIndexOf("&"));
				String sAccountName=SmsConfig.account.substring(SmsConfig.account.lastIndexOf("&")+1,SmsConfig.account.length());
				ZhongYiDongSmsGateway sSender=new ZhongYiDongSmsGateway(sUrl,SmsConfig.password,SmsConfig.host,sAccountName,"",expireTime);
				sSender.connect();
				sSender.setOptions(-1L,-1);
				sSender.login();
				return sSender.sendSms(destMobiles,sContent);
			}else if(configInfo[1].equalsIgnoreCase("huaxingruantong") ){
				String sContent=new String(content.getBytes("gb2312"),"gb2312");
				HuaXingRuanTongSmsGateway gwClient=new HuaXingRuanTongSmsGateway(SmsConfig.account,SmsConfig.password);
				gwClient.connect();
				return gwClient.sendSms(destMobiles,sContent);
			}else if(configInfo[1].equalsIgnoreCase("changtianyou") ){
				String sContent=new String(content.getBytes("gb2312"),"gb2312");
				ChangTianYouSmsGateway gwClient=new ChangTianYouSmsGateway(SmsConfig.account,SmsConfig.password);
				return gwClient.sendSms(destMobiles,sContent);
			}else if(configInfo[1].equalsIgnoreCase("huaxingruantong") ){
				String sContent=new String(content.getBytes("gb2312"),"gb2312");
				HuaXingRuanTongSmsGateway gwClient=new HuaXingRuanTongSmsGateway(SmsConfig.account,SmsConfig.password);
				gwClient.connect();
				return gwClient.sendSms(destMobiles,sContent);
			}else if(configInfo[1].equalsIgnoreCase("zhongguoduanxinwang") ){
				String sContent=new String(content.getBytes("gb2312"),"gb2312");
				ZhongGuoDuanXinWangSmsGateway gwClient=new ZhongGuoDuanXinWangSmsGateway(SmsConfig.account,SmsConfig.password);
				return gwClient.sendSms(destMobiles,sContent);
			}else if(configInfo[1].equalsIgnoreCase("duanxinmodem")){
				String sContent=new String(content.getBytes("gb2312"),"gb2312");
				ModemSmsSender mms = new ModemSmsSender();
				// The modem sender fills errorInfo itself.
				return mms.send(destMobiles, sContent, errorInfo); 
			} else if (configInfo[1].equalsIgnoreCase("aomeisi")) {
			    // sendSms returns false when the request fails.
			    return HttpSmsSender.sendSms(destMobiles, subject, content);
			}else{
				return false;
			}
		}catch(Exception e){
			if(Api.getDebugStatus()) System.out.println("短信发送失败："+e.getMessage());
			return false;
		}
	}

	/**
	 * Copies the error id and text from a gateway reply into errorInfo. A reply containing success
	 * is read as ...&err=text&errid=id, with the id running to the end. Any other reply is read as
	 * errid=id&err=text, the text starting five characters after the first ampersand. So
	 * errid=6005&err=abc yields id 6005 and abc wrapped in the sensitive-words notice. A reply
	 * lacking these markers makes substring throw, which sendSms turns into false.
	 */
	private static void recordError(String reply,HashMap errorInfo){
		String errid = "";
		String err = "";
		if(reply.indexOf("errid=0")>=0){return;}
		if(reply.indexOf("success")>=0){
			errid = reply.substring(reply.indexOf("errid=")+6,reply.length());
			err = reply.substring(reply.indexOf("&err=")+5,reply.indexOf("&errid="));
		}else{
			errid = reply.substring(reply.indexOf("errid=")+6,reply.indexOf("&"));
			err = reply.substring(reply.indexOf("&")+5,reply.length());
		}
		if(errid.equalsIgnoreCase("6005") ){err = "发送内容中存在敏感字[<b>"+err+"</b>]";}

		errorInfo.put("errid",errid);
		errorInfo.put("err",err);
	}
}
