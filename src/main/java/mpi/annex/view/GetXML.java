/*
 * Loads the transcription for a nodeid, stores it in the session and returns it as XML. The
 * SessionData for the key parameter lives in the session's "sessions" map and is created on first
 * use; GetWaveformData later reads the audio file path recorded here. After parsing, the servlet
 * tries to attach a streaming link for the master media, falling back to .mp4 and .wav names when
 * the media name does not resolve. It then records the master audio path or "none". Failures in
 * the streaming step are only printed, so the XML is still returned.
 */
package mpi.annex.view;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import mpi.annex.data.AnnexMediaDescriptor;
import mpi.annex.data.AnnexTranscription;
import mpi.annex.util.AnnexUtil;
import mpi.corpusstructure.CorpusStructureDB;
import mpi.corpusstructure.StreamingPreparation;
import mpi.util.MimeType;

import org.apache.log4j.Logger;

public class GetXML extends HttpServlet {
	private String webDir;
	private static Logger logger = Logger.getLogger("ANNEX.GetXML");
	private String dbname;
	private String user;
	private String passwd;
	private String anonymizerHost;
	private int anonymizerPort;
	private String streamingURL;
	private String audioType= "audio/x-wav";

	/**
	 * Copies the database and anonymizer settings from AnnexUtil once per servlet; a non-numeric
	 * anonymizer port makes Integer.parseInt throw here.
	 */
	public void init() {
		this.webDir= getServletContext().getRealPath("/")+"/";
		this.dbname= AnnexUtil.corpusDbURL;
		this.user= AnnexUtil.corpusDbUser;
		this.passwd= AnnexUtil.corpusDbPassword;
		this.anonymizerHost= AnnexUtil.anonymizerHost;
		this.anonymizerPort= Integer.parseInt(AnnexUtil.anonymizerPort);
		this.streamingURL= AnnexUtil.streamingURL;
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response)
  	throws IOException, ServletException {
		logger.info("GetXML starting.");
		logger.info("REQ: "+request.getQueryString());
		HttpSession session = request.getSession(true);
		String key= request.getParameter("key");
		logger.info("key = "+key);
		HashMap sessions= (HashMap)session.getAttribute("sessions");
		if (sessions== null){
			sessions= new HashMap();
			// Storing the new map in the session lets later requests with the same key, including
			// GetWaveformData, find the SessionData.
			session.setAttribute("sessions", sessions);
			logger.info("sessions: null");
		}
		else{
			logger.info("sessions: many");
		}
		SessionData sd= (SessionData)sessions.get(key);
		// An existing entry is reused, so loading again under the same key replaces its
		// transcription and audio path.
		if (sd== null){
			sd= new SessionData();
			sessions.put(key, sd);
		}
		
		logger.info("sd: "+sd);
		String nodeid = request.getParameter("nodeid");
		logger.info("nodeid = "+nodeid);
		String real_path= AnnexUtil.getFilePathFor(nodeid);
		logger.info("real_path: "+real_path);
		File f = new File(real_path);
		logger.info(f.getAbsolutePath());
		// A nodeid that maps to no existing file ends in an IOException before any parsing.
		if (!f.exists()) {
			logger.error("No file: \"" + real_path + "\"");
			throw new IOException("No such file: \"" + real_path+ "\".");
		}
		logger.info("Starting parse...");
		AnnexTranscription at= new AnnexTranscription(nodeid, f);
		// An unparsable file raises a ServletException and leaves the session entry's
		// transcription unchanged.
		if (at== null || !at.isValid()) {
			if (at== null) {
				logger.error("The at was null!");
			} else {
				logger.error("The at was not null, but invalid!");
			}
			logger.error("AnnexTranscription is null (parse error?)!");
			throw new ServletException("Error in creating transcription. The file could not be parsed.");
		} else {
			sd.setAnnexTranscription(at);
			CorpusStructureDB db= AnnexUtil.getCorpusStructureDB();
			// Check if we need to generate streaming-links
			AnnexMediaDescriptor master= at.getMasterMedia(); 
			logger.info("Begin streaming info.");
			if (master!= null) {
				String filename= master.fileName;
				String mimeT= MimeType.getMimeTypeStringFromExtension(filename);
				String fp= null;
				try{
					String media_id= db.resolveNameInAnnotationContext(nodeid, filename, null);
					logger.info("media_id:"+media_id);
					// The fallbacks swap the last three characters of the first master media name;
					// e.g. "talk.mpg" tries "talk.mp4" and then "talk.wav".
					if (media_id== null){
						ArrayList media= at.getAllMasterMedia();
						AnnexMediaDescriptor amd= (AnnexMediaDescriptor)media.get(0);
						filename= amd.fileName.substring(0, amd.fileName.length()-3)+ "mp4";
						media_id= db.resolveNameInAnnotationContext(nodeid, filename, null);
						logger.info("media_id:"+media_id);
					}
					if (media_id== null){
						ArrayList media= at.getAllMasterMedia();
						AnnexMediaDescriptor amd= (AnnexMediaDescriptor)media.get(0);
						filename= amd.fileName.substring(0, amd.fileName.length()-3)+ "wav";
						media_id= db.resolveNameInAnnotationContext(nodeid, filename, null);
					}
					fp= AnnexUtil.getFilePathFor(media_id);
					logger.info("fp:"+fp);
					// A streaming link is requested only when the resolved media file exists on
					// disk and a database is available; the StreamingPreparation is closed in the
					// finally block even if fetching the link throws.
					if (fp!= null && new File(fp).exists()){
						if (db != null){
							StreamingPreparation sp= 
								new StreamingPreparation(
										dbname, user, passwd,
										anonymizerHost, anonymizerPort
								);
							try {
								if (nodeid!= null && !nodeid.equals("")) {
									String sURL= sp.getStreamingLinkString(media_id);
									logger.info("sURL:"+ sURL);
									logger.info("mediaFilename:"+ filename);
									if (sURL!= null) {
										logger.debug("streaming url: "+ streamingURL);
										// The stream is registered under the last media name
										// tried, which may be a .mp4 or .wav fallback, and its URL
										// is the configured streaming prefix followed by the
										// returned link.
										at.addStream(filename, streamingURL+ sURL);
									}
								}
							} finally {
								sp.close();
							}
						}
					}
				} catch (Exception x){
					x.printStackTrace();
				}
			}
			master= at.getMasterAudio();
			if (master!= null) {
				// Resolves the master audio to a file path; when there is no master audio, its
				// name does not resolve or the file is missing, the audio file is set to "none".
				String id= db.resolveNameInAnnotationContext(nodeid, master.fileName, null);
				if (id!= null){
					String masterAudioPath= AnnexUtil.getFilePathFor(id);
					logger.info("masterAudioPath: "+ masterAudioPath);
					if (! new File(masterAudioPath).exists()){
						System.out.println("MasterAudio fp does not exist.");
						sd.setAudioFile("none");
					}
					else{
						sd.setAudioFile(masterAudioPath);
					}
				}
				else{
					sd.setAudioFile("none");
				}
			}
			else{
				sd.setAudioFile("none");
			}
			logger.info("Outputting XML...");
			String xml = at.toXMLString();
			response.setContentType("text/xml; charset=UTF-8");
			response.getOutputStream().println(xml);
		}
	}
	
	public void doGet(HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException {
		doPost(request, response);
	}
}
