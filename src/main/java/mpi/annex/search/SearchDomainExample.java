package mpi.annex.search;

import java.io.File;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Shows the search-domain panels over the corpus folder given as the first argument: two queries
 * in the application mode and one in the applet mode.
 */
public class SearchDomainExample {
	public static void main(String[] args) {
		final File domain = new File(args[0]);
		SwingUtilities.invokeLater(() -> {
			SearchMediator mediator = new SearchMediator(domain);
			SearchMediator appletMediator = new SearchAppletMediator(domain);
			SearchListener listener = () -> System.out.println("domain sizes: q1 "
					+ mediator.getDomainSize("q1") + ", q2 " + mediator.getDomainSize("q2")
					+ ", applet " + appletMediator.getDomainSize("applet"));
			JFrame frame = new JFrame("Search domain");
			frame.getContentPane().setLayout(new BoxLayout(frame.getContentPane(), BoxLayout.Y_AXIS));
			frame.add(new SearchDomainPanel(mediator, "q1", listener));
			frame.add(new SearchDomainPanel(mediator, "q2", listener));
			frame.add(new SearchDomainPanel(appletMediator, "applet", listener));
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.pack();
			frame.setVisible(true);
		});
	}
}
