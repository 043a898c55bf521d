/*
 * Holds one answer to an update check, filled through its setters while the server's reply is
 * parsed. It keeps no logic of its own, so the rules for what counts as an offer live in the
 * parser.
 */
package com.ralririo.coupon.update;

/**
 * The server's answer to an update check; status tells whether a newer version is offered.
 */
public class UpdateInfo
{
	/**
	 * False when the reply carries no offer, as DialogsTest checks with updateable set to false.
	 */
	private boolean status;
	private int versionCode;
	private String apkUrl;
	private String updateTitle;
	private String updateContent;

	public boolean getStatus()
	{
		return status;
	}

	public void setStatus(boolean status)
	{
		this.status = status;
	}

	public void setVersionCode(int versionCode)
	{
		this.versionCode = versionCode;
	}

	public String getApkUrl()
	{
		return apkUrl;
	}

	public void setApkUrl(String apkUrl)
	{
		this.apkUrl = apkUrl;
	}

	public String getUpdateTitle()
	{
		return updateTitle;
	}

	public void setUpdateTitle(String updateTitle)
	{
		this.updateTitle = updateTitle;
	}

	public String getUpdateContent()
	{
		return updateContent;
	}

	public void setUpdateContent(String updateContent)
	{
		this.updateContent = updateContent;
	}
}
