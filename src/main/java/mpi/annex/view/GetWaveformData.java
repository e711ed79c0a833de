/*
 * Serves a waveform envelope for the audio of a loaded transcription: for each requested pixel
 * range it reads the audio samples and returns, per pixel, the minimum and maximum of each channel
 * as tab-separated text. The session's "sessions" map must already hold, under the key parameter,
 * a SessionData with the audio path, as GetXML sets it, or the request fails. Ranges arrive in
 * pixels and are turned into milliseconds with msPerPixel before samples are read through
 * FlexSignalData. The text is also written to samples.txt before it is sent.
 */
package mpi.annex.view;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class GetWaveformData extends HttpServlet {
	private String webDir;
	private SessionData sd= null;
	private static Logger logger = Logger.getLogger("ANNEX.GetWaveformData");
	
	public void init() {
		this.webDir= getServletContext().getRealPath("/")+"/";
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response)
  			throws IOException, ServletException {

		logger.info("GetWaveformData starting.");
		logger.info("REQ: "+request.getQueryString());
		HttpSession session = request.getSession(true);
		String key= request.getParameter("key");
		logger.info("key = "+key);
		HashMap sessions= 
			(HashMap)session.getAttribute("sessions");
		if (sessions== null){
			sessions= new HashMap();
			logger.info("sessions: null");
		}
		else{
			logger.info("sessions: many");
		}
		// A missing map is replaced by an empty one, so an unknown key or a session without loaded
		// data ends in the ServletException below.
		SessionData sd= (SessionData)sessions.get(key);
		logger.info("sd: "+sd);
		if (sd== null){
			logger.error("No session data for key: \""+ key+ "\"");
			throw new ServletException("No transcription loaded for key \""+ key+ "\".");
		}
		String nodeid = request.getParameter("nodeid");
		nodeid= nodeid.replace("%23", "#");
		logger.info("nodeid = "+nodeid);
		
		String sender= request.getParameter("sender");
		int msPerPixel= 
			Integer.parseInt(request.getParameter("msPerPixel"));
		String borderPositions= 
			request.getParameter("borderPositions");
		long startT= System.currentTimeMillis();
		String audioFile= sd.getAudioFile();
		ArrayList audioFiles= new ArrayList();
		audioFiles.add(audioFile);
		FlexSignalData fsd= new FlexSignalData();
		fsd.setMedia(audioFiles);
		int channels= fsd.getNrOfChannels();
		// Ranges are "left:right" pixel pairs joined by "%%", e.g. "10:20%%40:40".
		String[] positions= borderPositions.split("%%");
		logger.info("ranges length: "+positions.length);
		// The first line carries sender, channel count and ms per pixel, e.g. "wave:2:40",
		// followed by a column header line.
		String s= ""+ sender+ ":"+ channels+ ":"+ msPerPixel+ "\n";
		s+= "\tlmin:\tlmax:\trmin:\trmax:\n";
		for (int i= 0; i< positions.length; i++){
			String[] borders= positions[i].split(":");
			int l= Integer.parseInt(borders[0]);
			int r= Integer.parseInt(borders[1]);
			// Without this widening, width would be 0 and the division below would fail; e.g.
			// 40:40 becomes 40:45.
			if (l== r){
				r+= 5;  // widen an empty range
			}
			logger.info("positions:"+ l+ ":"+r);
			// E.g. l=10, r=20 and 40 ms per pixel read from 400 to 800 ms across a width of 10
			// pixels.
			int left= l* msPerPixel;
			int right= r* msPerPixel;
			logger.info("times:"+ left+ ":"+ right);
			int width= r- l;
			logger.info("width:"+ width);
			int n_samples= fsd.getSamplesNumber(left, right);
			// Integer division already rounds down; e.g. 6400 samples over 10 pixels gives 640 per
			// pixel.
			int samplesPerPixel= (int)Math.floor(n_samples/width);
			int[] left_samples= new int[n_samples];
			fsd.getSamples(left, right, 1, left_samples);
			// For mono, the one-element array is a placeholder that the channel checks keep from
			// being read.
			int[] right_samples= new int[1];
			if (channels== 2){
				right_samples= new int[n_samples];
				fsd.getSamples(left, right, 2, right_samples);
			}
			// Pixel x covers samples (x-1)*samplesPerPixel+1 to x*samplesPerPixel. Min and max
			// start at 0, so each range includes zero, and each row gives the absolute pixel x+l
			// with the values sign-flipped.
			for (int x= 1; x< width; x++){
				int lmin= 0;
				int lmax= 0;
				int rmin= 0;
				int rmax= 0;
				for (int s1= (x-1)* samplesPerPixel+ 1; s1<= x* samplesPerPixel; s1++){
					lmin= Math.min(lmin, left_samples[s1]);
					lmax= Math.max(lmax, left_samples[s1]);
					if (channels== 2){
						rmin= Math.min(rmin, right_samples[s1]);
						rmax= Math.max(rmax, right_samples[s1]);
					}
				}
				String se;
				if (channels== 1){
					se= (x+ l)+"\t"+ (-lmin)+"\t"+ (-lmax)+ "\n"; 
				}
				else{
					se= (x+ l)+"\t"+ (-lmin)+"\t"+ (-lmax)+ "\t"+ (-rmin)+"\t"+ (-rmax)+ "\n"; 
				}
				s+= se;
			} 
		}
		try {
			  // A write failure is ignored, so the response is still sent.
			  FileWriter outputStream = 
				  new FileWriter("samples.txt");
			  outputStream.write(s);
			  outputStream.close();
			} catch (IOException io){
				
			}
		long endT= System.currentTimeMillis();
		long time1= endT- startT;
		logger.info("time: "+ time1);
		ServletOutputStream out = response.getOutputStream();
		response.setContentType("text/plain; charset=UTF-8");
		out.print(s);
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
	    throws IOException, ServletException {
	    doPost(request, response);
	}
	

}
