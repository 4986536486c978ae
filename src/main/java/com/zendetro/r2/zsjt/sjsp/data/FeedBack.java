/*
 * Serializable value object for one feedback entry and its reply. Every field, including times,
 * photo references and status, is held as a raw string with no parsing.
 */
package com.zendetro.r2.zsjt.sjsp.data;

import java.io.Serializable;

/**
 * Being Serializable lets instances travel whole through Java object streams, and since every
 * field is a String, all of them are written.
 */
public class FeedBack implements Serializable
{
	private String FdId ;//': '反馈id',
	private String Content ;//': '反馈内容',
	private String FeedTime ;//': '反馈时间',
	private String Photos ;//': '反馈图片',
	private String ReplyTime ;//': '回复时间',
	private String Comments ;//': '回复内容',
	private String Status ;//': '处理状态',

	public String getFdId()
	{
		return FdId;
	}

	public void setFdId(String fdId)
	{
		FdId = fdId;
	}

	public String getContent()
	{
		return Content;
	}

	public void setContent(String content)
	{
		Content = content;
	}

	public String getFeedTime()
	{
		return FeedTime;
	}

	public void setFeedTime(String feedTime)
	{
		FeedTime = feedTime;
	}

	public String getPhotos()
	{
		return Photos;
	}

	public void setPhotos(String photos)
	{
		Photos = photos;
	}

	public String getReplyTime()
	{
		return ReplyTime;
	}

	public void setReplyTime(String replyTime)
	{
		ReplyTime = replyTime;
	}

	public String getComments()
	{
		return Comments;
	}

	public void setComments(String comments)
	{
		Comments = comments;
	}

	public String getStatus()
	{
		return Status;
	}

	public void setStatus(String status)
	{
		Status = status;
	}
}
