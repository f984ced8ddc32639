/*
 * Stand-in for the AR SDK's VelroraWorldClientCURL (the native world client over libcurl): real
 * HTTP to the content server (stubserver.StubServer here; its address is the system property
 * velrora.world.server, default http://127.0.0.1:80), the XML answer parsed into the request.
 * performRequest gives an ASWorldReturnCode value: HTTP errors as their status, a transport
 * failure as AS_WORLD_API_CURLERROR plus the curl error number.
 */
package com.velrora.world;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class VelroraWorldClientCURL
{
	/** curl's error numbers for the transport failures told apart */
	private static final int CURLE_COULDNT_RESOLVE_HOST = 6, CURLE_COULDNT_CONNECT = 7, CURLE_READ_ERROR = 26, CURLE_RECV_ERROR = 56;

	private String mUDID = "", mUserAgent = "", mCookiesFile, mLanguage = "", mDate = "", mAuthorization;
	private HttpURLConnection mConnection;
	private boolean mCancelled;

	public void setUDID(String udid) { mUDID = udid; }
	public void setUserAgent(String userAgent) { mUserAgent = userAgent; }
	public void setCookiesFile(String path) { mCookiesFile = path; }
	public void setLanguage(String language) { mLanguage = language; }
	public void setDate(String date) { mDate = date; }

	public void setAuthentication(String usernameMD5, String passwordMD5)
	{
		String credentials = usernameMD5 + ":" + passwordMD5;
		mAuthorization = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
	}

	public String md5HexDigest(String text)
	{
		try
		{
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b));
			return hex.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Aborts the request being performed, which then returns AS_WORLD_API_REQUESTCANCELED */
	public void cancelRequest()
	{
		HttpURLConnection connection;
		synchronized (this)
		{
			mCancelled = true;
			connection = mConnection;
		}
		if (connection != null)
			connection.disconnect();
	}

	public int performRequest(VelroraWorldRequest request)
	{
		VelroraWorldRequest.Data d = request.data();
		synchronized (this)
		{
			mCancelled = false;
		}
		HttpURLConnection connection = null;
		try
		{
			byte[] image = d.image;
			if (image == null && d.imageFile != null)
			{
				try
				{
					image = Files.readAllBytes(new File(d.imageFile).toPath());
				}
				catch (IOException e)
				{
					return ASWorldReturnCode.AS_WORLD_API_CURLERROR.swigValue() + CURLE_READ_ERROR;
				}
			}

			connection = (HttpURLConnection) new URL(requestURL(d)).openConnection();
			synchronized (this)
			{
				if (mCancelled)
					return ASWorldReturnCode.AS_WORLD_API_REQUESTCANCELED.swigValue();
				mConnection = connection;
			}
			connection.setConnectTimeout(d.timeout);
			connection.setReadTimeout(d.timeout);
			connection.setRequestProperty("User-Agent", mUserAgent);
			connection.setRequestProperty("Accept-Language", mLanguage);
			connection.setRequestProperty("Date", mDate);
			connection.setRequestProperty("X-UDID", mUDID);
			if (mAuthorization != null)
				connection.setRequestProperty("Authorization", mAuthorization);
			if (d.command != AS_VelroraWorldRequestCommand.AS_VelroraWorldRequestType_POI_SEARCH)
			{
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/octet-stream");
				OutputStream out = connection.getOutputStream();
				if (image != null)
					out.write(image);
				out.close();
			}

			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK)
				return status;
			byte[] body = connection.getInputStream().readAllBytes();
			if (isCancelled())
				return ASWorldReturnCode.AS_WORLD_API_REQUESTCANCELED.swigValue();
			return parseAnswer(body, d);
		}
		catch (SocketTimeoutException e)
		{
			return isCancelled() ? ASWorldReturnCode.AS_WORLD_API_REQUESTCANCELED.swigValue() : ASWorldReturnCode.AS_WORLD_API_TIMEOUT.swigValue();
		}
		catch (IOException e)
		{
			if (isCancelled())
				return ASWorldReturnCode.AS_WORLD_API_REQUESTCANCELED.swigValue();
			int curlError = (e instanceof UnknownHostException) ? CURLE_COULDNT_RESOLVE_HOST : (e instanceof ConnectException) ? CURLE_COULDNT_CONNECT : CURLE_RECV_ERROR;
			return ASWorldReturnCode.AS_WORLD_API_CURLERROR.swigValue() + curlError;
		}
		finally
		{
			synchronized (this)
			{
				mConnection = null;
			}
			if (connection != null)
				connection.disconnect();
		}
	}

	private synchronized boolean isCancelled()
	{
		return mCancelled;
	}

	private static String requestURL(VelroraWorldRequest.Data d)
	{
		String base = System.getProperty("velrora.world.server", "http://127.0.0.1:80").replaceAll("/+$", "");
		StringBuilder url = new StringBuilder(base + "/channels/");
		switch (d.command)
		{
			case AS_VelroraWorldRequestType_POI_SEARCH: url.append(d.channelID + "/pois/search"); break;
			case AS_VelroraWorldRequestType_POI_VISUAL_SEARCH: url.append(d.channelID + "/pois/visualsearch"); break;
			case AS_VelroraWorldRequestType_POI_EVENT: url.append(d.channelID + "/pois/event"); break;
			case AS_VelroraWorldRequestType_CHANNELS_VISUAL_SEARCH: url.append("visualsearch"); break;
		}
		url.append("?l=" + d.latitude + "," + d.longitude + "," + d.altitude);
		if (d.perimeter > 0)
			url.append("&p=" + d.perimeter);
		for (int group : d.groups)
			url.append("&g=" + group);
		for (String filter : d.filters)
			url.append("&filter=" + URLEncoder.encode(filter, StandardCharsets.UTF_8));
		if (d.codeType != null && d.codeValue != null)
			url.append("&code=" + URLEncoder.encode(d.codeType + ":" + d.codeValue, StandardCharsets.UTF_8));
		return url.toString();
	}

	/** Parses the server's channel answer into the request: the channel, its tracking data URL and POIs */
	private static int parseAnswer(byte[] body, VelroraWorldRequest.Data d)
	{
		Element root;
		try
		{
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
			if (!root.getTagName().equals("channel"))
				return ASWorldReturnCode.AS_WORLD_API_XMLPARSINGERROR.swigValue();
		}
		catch (Exception e)
		{
			return ASWorldReturnCode.AS_WORLD_API_XMLPARSINGERROR.swigValue();
		}

		VelroraWorldPOIVector result = new VelroraWorldPOIVector();
		try
		{
			VelroraWorldChannel.Data channel = null;
			if (root.hasAttribute("id"))
			{
				channel = new VelroraWorldChannel.Data();
				channel.channelID = Integer.parseInt(root.getAttribute("id"));
				channel.name = root.getAttribute("name");
				channel.glue = Boolean.parseBoolean(root.getAttribute("glue"));
				channel.visualSearch = Boolean.parseBoolean(root.getAttribute("visualsearch"));
				channel.lla = Boolean.parseBoolean(root.getAttribute("lla"));
			}
			NodeList pois = root.getElementsByTagName("poi");
			for (int i = 0; i < pois.getLength(); ++i)
			{
				VelroraWorldPOI poi = new VelroraWorldPOI(parsePOI((Element) pois.item(i)));
				result.add(poi);
				poi.delete();
			}
			d.result.delete();
			d.result = result;
			d.trackingDataURL = root.getAttribute("trackingdata");
			d.channel = channel;
			return ASWorldReturnCode.AS_WORLD_API_SUCCESS.swigValue();
		}
		catch (RuntimeException e)
		{
			result.delete();
			return ASWorldReturnCode.AS_WORLD_API_XMLPARSINGERROR.swigValue();
		}
	}

	private static VelroraWorldPOI.Data parsePOI(Element e)
	{
		VelroraWorldPOI.Data p = new VelroraWorldPOI.Data();
		p.pid = e.getAttribute("id");
		p.name = e.getAttribute("name");
		NodeList description = e.getElementsByTagName("description");
		p.description = description.getLength() > 0 ? description.item(0).getTextContent().trim() : "";
		p.thumbnailURL = e.getAttribute("thumbnail");
		p.latitude = Double.parseDouble(e.getAttribute("lat"));
		p.longitude = Double.parseDouble(e.getAttribute("lon"));
		p.altitude = Double.parseDouble(e.getAttribute("alt"));
		NodeList assets = e.getElementsByTagName("asset");
		for (int i = 0; i < assets.getLength(); ++i)
			p.assetURLs.add(((Element) assets.item(i)).getAttribute("url"));
		if (e.hasAttribute("action"))
			p.clickAction = e.getAttribute("action");
		p.soundURL = e.getAttribute("sound");
		p.videoURL = e.getAttribute("video");
		p.websiteURL = e.getAttribute("website");
		if (e.hasAttribute("switchchannel"))
			p.switchChannelID = Integer.parseInt(e.getAttribute("switchchannel"));
		p.removed = Boolean.parseBoolean(e.getAttribute("removed"));
		p.visibleOnRadar = !"false".equals(e.getAttribute("radar"));
		p.adPOI = Boolean.parseBoolean(e.getAttribute("ad"));
		return p;
	}
}
