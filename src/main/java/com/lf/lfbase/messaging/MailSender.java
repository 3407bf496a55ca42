/*
 * Sends one HTML e-mail over authenticated SMTP, with local images embedded as inline parts. The
 * full constructor stores addresses, credentials, subject and body, then immediately calls
 * embedImages. embedImages rewrites each local img src to cid:imgN and records the original path
 * in imagePaths at index N. sendMail builds a multipart/related message whose image parts carry
 * Content-ID <imgN>, so the rewritten HTML resolves to them. run wraps sendMail so the object can
 * be handed to a thread.
 */
package com.lf.lfbase.messaging;

import com.lf.lfbase.common.AppConfig;
import com.lf.lfbase.service.Api;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * 解析邮件内容中的本地图片，作为内嵌附件随HTML邮件一起发送
 * 然后使用线程发送
 */

public final class MailSender implements Runnable 
{
	/**
	 * The single-space defaults are what the no-argument constructor leaves in place; that
	 * constructor never calls embedImages.
	 */
	private String toAddress = " ";
	private String fromAddress = " ";
	private String smtpHost = " ";
	private String smtpUser = " ";
	private String smtpPassword = " ";
	private String subject = " ";
	private String htmlContent = " ";
	
	/**
	 * Local image paths in the order their tags were rewritten; position N matches cid:imgN in
	 * htmlContent.
	 */
	ArrayList imagePaths= new ArrayList();
	
	@Override
	public void run() {
		if(Api.getDebugStatus())
		{
			System.out.println("begin to send email.");			
		}

		try
		{
			sendMail();
		}
		catch(Exception ee)
		{
			if(Api.getDebugStatus())
			{
				ee.printStackTrace();
				System.out.println("Email send exception: " + toAddress + "" + ee.getMessage());
			}
		}

		if(Api.getDebugStatus())
		{
			System.out.println("finished to send email.");			
		}
	}
	
	public MailSender() 
	{
	}
	
	public MailSender(String toAddr,String fromAddr,String emailSmtpHost,String emailUserName,String emailPassword,
					  String emailSubject,String emailContent)
	{
		this.toAddress = toAddr;
		this.fromAddress = fromAddr;
		this.smtpHost = emailSmtpHost;
		this.smtpUser = emailUserName;
		this.smtpPassword = emailPassword;
		this.subject = emailSubject;
		this.htmlContent = emailContent;
		
		try
		{
			// Parse errors are swallowed here, leaving htmlContent with whatever tags were
			// rewritten before the failure.
			embedImages();
		}
		catch(Exception ee)
		{
			if(Api.getDebugStatus())
			{
				System.out.println(ee.getMessage());
				ee.printStackTrace();
			}
		}
	}
	
	// 把非http的<img>地址记入imagePaths，并把src改为cid:imgN引用
	private void embedImages() throws Exception
	{
		int tagStart = 0;
		int tagEnd = 0;
		String tag;
		int srcIndex = 0;
		int srcEnd = 0;
		int imageIndex = 0;
		String path;
		
		if(htmlContent == null)
		{
			return;
		}
		
		imagePaths = new ArrayList();
		browsing		:for(tagStart = htmlContent.toLowerCase().indexOf("<img ");;)
						 {
						 	if(tagStart<0)
						 	{
						 		break browsing;
						 	}
						 	tagEnd = htmlContent.toLowerCase().indexOf(">",tagStart);
						 	if(tagEnd<0)
						 	{
						 		throw new Exception("无法解析发送内容,<img 标记不匹配。");
						 	}
						 	// Takes the text between "<img " and the closing bracket, minus a
						 	// self-closing slash. For <img src="pics/a.png"/> this gives
						 	// src="pics/a.png". srcIndex is 0 and there is no space, so srcEnd is
						 	// the tag length, and path becomes pics/a.png once the quotes are
						 	// stripped.
						 	tag = htmlContent.substring(tagStart+5,tagEnd).trim();
						 	if(tag.endsWith("/"))
						 	{
						 		tag = tag.substring(0,tag.length()-1);
						 	}
						 	srcIndex = tag.toLowerCase().indexOf("src=");
						 	srcEnd = tag.toLowerCase().indexOf(" ",srcIndex);
						 	if(srcEnd<0)
						 	{
						 		srcEnd=tag.length();
						 	}
						 	path = tag.substring(srcIndex+4,srcEnd).trim();
						 	if(path.startsWith("'")||path.startsWith("\""))
						 	{
						 		path = path.substring(1);
						 	}
						 	if(path.endsWith("'")||path.endsWith("\""))
						 	{
						 		path = path.substring(0,path.length()-1);
						 	}
						 	// Any src containing "http:" or "https:" is left as an external link;
						 	// all other values are treated as local file paths.
						 	if(path.toLowerCase().indexOf("http:")<0&&path.toLowerCase().indexOf("https:")<0)
						 	{
						 		imagePaths.add(path);
						 		// Rebuilds the tag with the other attributes kept, src replaced by
						 		// cid:img plus the current imageIndex, and a closing slash added;
						 		// the text from the original > onward is kept.
						 		htmlContent = htmlContent.substring(0,tagStart+5)+" "+tag.substring(0,srcIndex)+" src=\"cid:img"+String.valueOf(imageIndex)+"\" "+tag.substring(srcEnd)+"/"+htmlContent.substring(tagEnd);
						 		imageIndex = imageIndex+1;
						 	}
						 	
						 	tagStart = htmlContent.toLowerCase().indexOf("<img ",tagEnd);
						 }
						 	
	}

	
	public boolean sendMail()
	{
		// Get system properties
		Properties props = System.getProperties();
		// Setup mail server
		props.put("mail.smtp.host", smtpHost);
		// With the auth flag set, JavaMail asks the SmtpAuthenticator for the stored user name and
		// password. These settings go into the JVM-wide system properties, so they stay set for
		// later sessions.
		props.put("mail.smtp.auth", "true");
		// Get session
		SmtpAuthenticator auth = new SmtpAuthenticator(this,smtpUser, smtpPassword);
		// new 一个 发送session
		Session session = Session.getInstance(props,auth);
		session.setDebug(true);
		try
		{
			// Instantiatea message
			MimeMessage msg = new MimeMessage(session);
			// Set messageattributes
			InternetAddress from = new InternetAddress(this.fromAddress);
			msg.setFrom(from);
			InternetAddress to[] =
			{ new InternetAddress(toAddress) };
			msg.setRecipients(Message.RecipientType.TO, to);
			msg.setSubject(subject,"UTF-8");
			// Set message content
			MimeMultipart multipart = new MimeMultipart("related");
			// 第1部分：HTMLemail内容
			MimeBodyPart messageBodyPart=new MimeBodyPart();
			messageBodyPart.setContent(htmlContent, "text/html;charset=UTF-8");
			multipart.addBodyPart(messageBodyPart);
			//第2部分：图片 
			for(int index = 0;index<imagePaths.size();index=index+1)
			{
				// Paths that resolve outside the web root are skipped, so their cid reference in
				// the HTML gets no matching part.
				if(!isInsideBase((String)imagePaths.get(index)))
				{
					continue;
				}
				messageBodyPart=new MimeBodyPart();
				
				FileDataSource fds = new FileDataSource(AppConfig.webRoot+imagePaths.get(index));
	
				messageBodyPart.setDataHandler(new DataHandler(fds));
				messageBodyPart.setFileName(fds.getName());
				
				// The loop index equals the imageIndex used when the tag was rewritten, which ties
				// this part to cid:imgN.
				messageBodyPart.setHeader("Content-ID","<img"+String.valueOf(index)+">");
				
				multipart.addBodyPart(messageBodyPart);
			}
			
			msg.setContent(multipart);

			msg.setSentDate(new Date());
			// Send totransport
			Transport.send(msg);
			return true;
		}
		catch (Exception mex)
		{
			mex.printStackTrace();
			return false;
		}
	}

	// 判断图片路径解析后是否仍位于当前用户目录之内
	private static boolean isInsideBase(String path) throws IOException
	{
		File base = new File(String.valueOf(AppConfig.webRoot)).getCanonicalFile();
		// Canonical forms resolve .. segments and links before comparison. The trailing separator
		// added to the base stops a root of /web from accepting /website/x.png.
		File target = new File(AppConfig.webRoot+path).getCanonicalFile();
		String basePath = base.getPath();
		if(!basePath.endsWith(File.separator))
		{
			basePath = basePath + File.separator;
		}
		return target.getPath().startsWith(basePath);
	}
}
