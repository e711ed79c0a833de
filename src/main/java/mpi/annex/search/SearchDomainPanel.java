/*
 * Shows the search domain for one query and lets the user narrow or redefine it, keeping the
 * mediator's domain for that query id in step with the panel. With a SearchAppletMediator, the
 * domain name and the per-type file counts are read at once, and a check box is built for each
 * type that has data. Every change of a box rebuilds a type string and hands it to the mediator.
 * With any other mediator, a background thread polls the mediator's initialization progress and
 * drives a progress bar; when done it shows the domain size, re-enables the button, notifies the
 * listener and asks the mediator to check for errors. The Define New Domain button and
 * newDomainFromOtherPanel restart that thread.
 */
package mpi.annex.search;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * After a change in a panel the mediator is notified.
 * This mediator sets the new domain strings and performs
 * a domain update (if applicable).
 */
public class SearchDomainPanel extends JPanel implements ItemListener,
													ActionListener, Runnable {
	
	private SearchMediator mediator;
	private String queryId;
	private JPanel domainNamePanel;
	private JPanel domainTypePanel;
	private JLabel domainLabel;
	private JProgressBar progressBar;
	private Color backgroundColor;
	private JButton domainButton;
	private JLabel nEafLabel;
	/**
	 * Holds the tokens of the selected types joined in a fixed order, e.g. EAF and XML selected
	 * gives "-eaf--xmltext-"; it is passed to mediator.setQueryDomain.
	 */
	private String domainTypes;
	private int nEaf;
	private int nChat;
	private int nShoebox;
	private int nPlainText;
	private int nXmlText;
	private int nHtmlText;
	/**
	 * A type check box stays null when its count is zero, which is why itemStateChanged tests each
	 * box for null.
	 */
	private JCheckBox checkEaf;
	private JCheckBox checkChat;
	private JCheckBox checkShoebox;
	private JCheckBox checkText;
	private JCheckBox checkXml;
	private JCheckBox checkHtml;
	/**
	 * Entry 0 is the domain name, and entries 1 to 6 are the counts for EAF, Chat, Shoebox, plain
	 * text, XML and HTML, all held as strings.
	 */
	private ArrayList domainInfo;
	private SearchListener searchListener;
	
	public SearchDomainPanel(SearchMediator mediator, String queryId, SearchListener searchListener) {
		this.mediator= mediator;
		this.queryId= queryId;
		this.searchListener= searchListener;
		mediator.addDomainPanel(queryId, this);
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		backgroundColor= mediator.getBackgroundColor();
		setBackground(backgroundColor);
		add(Box.createVerticalStrut(5));
		domainNamePanel= new JPanel();
		domainNamePanel.setBackground(backgroundColor);
		domainNamePanel.setLayout(new BoxLayout(domainNamePanel, BoxLayout.X_AXIS));
		domainNamePanel.add(Box.createHorizontalStrut(5));
		domainLabel= new JLabel("Domain: ");
		domainLabel.setFont(Constants.bigBoldFont);
		domainNamePanel.add(domainLabel);
		add(domainNamePanel);
		// in applet versions of the Search Tool all info is there 
		// immediately 
		if (mediator instanceof SearchAppletMediator) {
			domainInfo= mediator.getDomainInfo();
			if (domainInfo== null) {
				add(new JLabel("Initialisation error, no search possible"));
			} else {
				String domainName= (String)domainInfo.get(0);
				// The counts are parsed with Integer.parseInt, so a non-numeric entry throws
				// NumberFormatException, and the list needs at least seven entries.
				nEaf= Integer.parseInt((String)domainInfo.get(1));
				nChat= Integer.parseInt((String)domainInfo.get(2));
				nShoebox= Integer.parseInt((String)domainInfo.get(3));
				nPlainText= Integer.parseInt((String)domainInfo.get(4));
				nXmlText= Integer.parseInt((String)domainInfo.get(5));
				nHtmlText= Integer.parseInt((String)domainInfo.get(6));
				JLabel label= new JLabel(domainName);
				label.setFont(Constants.italicFont);
				domainNamePanel.add(label);
				domainNamePanel.add(Box.createHorizontalGlue());
				domainTypePanel= new JPanel();
				domainTypePanel.setBackground(backgroundColor);
				domainTypePanel.setLayout(new BoxLayout(domainTypePanel, BoxLayout.X_AXIS));
				// Indents the type row by the pixel width of "Domain: " so the boxes start under
				// the domain name.
				Component indent= Box.createHorizontalStrut(getDomainLabelWidth());
				domainTypePanel.add(indent);
				if (nEaf+ nChat+ nShoebox+ nPlainText+ nXmlText+ nHtmlText== 0) {
					JLabel noDataLabel= new JLabel("No data accessable for the current user, please login with another user name");
					domainTypePanel.add(noDataLabel);
				} else {
					checkEaf= addTypeInfo(checkEaf, "EAF", nEaf);
					checkChat= addTypeInfo(checkChat, "Chat", nChat);
					checkShoebox= addTypeInfo(checkShoebox, "Shoebox", nShoebox);
					checkText= addTypeInfo(checkText, "Text", nPlainText);
					checkXml= addTypeInfo(checkXml, "XML", nXmlText);
					checkHtml= addTypeInfo(checkHtml, "HTML", nHtmlText);
					// Sends the initial all-selected type string to the mediator; the null event
					// keeps the listener from being told of a change.
					itemStateChanged(null);
				}
				domainTypePanel.add(Box.createHorizontalGlue());
				add(Box.createVerticalStrut(5));
				add(domainTypePanel);
			} 
		} else {
			// in application versions of the search tool the 
			// information is fetched dynamically
			nEafLabel= new JLabel();
			nEafLabel.setFont(Constants.normalFont);
			domainNamePanel.add(nEafLabel);
			domainNamePanel.add(Box.createHorizontalGlue());
			progressBar = new JProgressBar(0, 100);
			progressBar.setStringPainted(true);
			progressBar.setString("Initializing");
			progressBar.setVisible(true);
			domainNamePanel.add(progressBar);
			domainNamePanel.add(Box.createHorizontalStrut(20));
			domainButton= new JButton("Define New Domain");
			domainButton.addActionListener(this);
			domainButton.setEnabled(false);
			domainNamePanel.add(domainButton);
			domainNamePanel.add(Box.createHorizontalStrut(30));
			// Only this branch creates the progress bar and button that run uses, so the
			// monitoring thread is started here and never in the SearchAppletMediator branch.
			new Thread(this).start();
		}
	}
	
	public void run() {
		// Progress runs from 0 to 1.0, and the loop polls until it reaches 1.0; e.g. a progress of
		// 0.37 sets the bar to 37 of 100.
		while (mediator.getDomainInitializationProgress(queryId)< 1.0f) {
			int prog= (int)(mediator.getDomainInitializationProgress(queryId)*progressBar.getMaximum());
			SwingUtilities.invokeLater(() -> progressBar.setValue(prog));
			try {
				// Polls every 200 ms; an interruption is ignored and polling goes on.
				Thread.sleep(200);
			} catch (Exception e) {
				
			}
		}
		// the components are updated on the event thread
		SwingUtilities.invokeLater(() -> {
			// The domain size is shown and the button re-enabled only after progress completes, so
			// no new domain can be requested while one is loading.
			nEafLabel.setText(mediator.getDomainSize(queryId)+ " eaf files");
			domainButton.setEnabled(true);
			progressBar.setVisible(false);
			if (searchListener!= null) {
				searchListener.domainChanged();
			}
			mediator.checkForDomainErrors(queryId);
			this.validate();
		});
	}
	
	/**
	 * Unlike actionPerformed, it passes no type string to the mediator first; it only disables the
	 * button and monitors progress again.
	 */
	public void newDomainFromOtherPanel() {
		domainButton.setEnabled(false);
		progressBar.setVisible(true);
		new Thread(this).start();
	}
	
	/**
	 * For a positive count, adds a pre-selected check box followed by its count label, with two
	 * trailing spaces as a gap; a zero count adds nothing and returns null.
	 */
	private JCheckBox addTypeInfo(JCheckBox box, String name, int nData) {
		if (nData> 0) {
			JCheckBox checkBox=  new JCheckBox(name);
			checkBox.setBackground(backgroundColor);
			String nString= Integer.toString(nData)+ "  ";
			JLabel nLabel= new JLabel(nString);
			nLabel.setFont(Constants.smallFont);
			checkBox.setSelected(true);
			checkBox.addItemListener(this);
			domainTypePanel.add(checkBox);
			domainTypePanel.add(nLabel);
			return checkBox;
		}
		return null;
	}
	
	public int getDomainLabelWidth() {
		return getStringWidth(domainLabel.getText(), domainLabel.getFont()); 
	}

	/**
	 * Measures the text with an identity transform and without antialiasing or fractional metrics,
	 * truncating the width to whole pixels.
	 */
	private int getStringWidth(String s, Font font) {
		return (int)font.
		getStringBounds(s, new FontRenderContext(new AffineTransform(),
										false,false)).getWidth();
	}
	
	/**
	 * Rebuilds the type string from scratch on every call, so it depends only on the current box
	 * states, and pushes it to the mediator.
	 */
	public void itemStateChanged(ItemEvent e) {
		domainTypes= "";
		if (checkEaf!= null && checkEaf.isSelected()) {
			domainTypes+= "-eaf-";
		}
		if (checkChat!= null && checkChat.isSelected()) {
			domainTypes+= "-chat-";
		}
		if (checkShoebox!= null && checkShoebox.isSelected()) {
			domainTypes+= "-shoebox-";
		}
		if (checkText!= null && checkText.isSelected()) {
			domainTypes+= "-plaintext-";
		}
		if (checkXml!= null && checkXml.isSelected()) {
			domainTypes+= "-xmltext-";
		}
		if (checkHtml!= null && checkHtml.isSelected()) {
			domainTypes+= "-htmltext-";
		}
		mediator.setQueryDomain(domainTypes, queryId);
		// Only real item events reach the listener; the constructor's call with null does not.
		if (e!= null) {
			searchListener.domainChanged();
		}
	}
	
	 /**
	  * Sends the current type string, then keeps the button disabled until run has seen the new
	  * domain finish initializing.
	  */
	 public void actionPerformed (ActionEvent e) {
     	if (e.getSource()== domainButton) {
     		mediator.setQueryDomain(domainTypes, queryId);
     		domainButton.setEnabled(false);
     		progressBar.setVisible(true);
     		new Thread(this).start();
     	}
     }
}
