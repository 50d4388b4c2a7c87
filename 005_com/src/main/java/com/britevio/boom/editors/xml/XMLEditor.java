/*
 * Turns the simple editor into an XML editor. internal_init installs a document provider that
 * partitions each document with XMLPartitionScanner, and a viewer configuration whose reconciler
 * colours each partition type with its own scanner. Both sides use the same XML_TAG and
 * XML_COMMENT names, and that is what joins them.
 */
package com.britevio.boom.editors.xml;

import com.britevio.boom.editors.SimpleDocumentProvider;
import com.britevio.boom.editors.SimpleEditor;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.eclipse.jface.text.rules.IPredicateRule;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.RuleBasedPartitionScanner;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;

/**
 * The simple editor for XML files: comments, tags (with their quoted strings) and processing
 * instructions are coloured.
 */
public class XMLEditor extends SimpleEditor {

	private static final String ID = "com.britevio.boom.editors.xml.XMLEditor";

	private static final String XML_COMMENT = "__xml_comment";
	private static final String XML_TAG = "__xml_tag";

	public static String getID() {
		return ID;
	}

	protected void internal_init() {
		m_provider = new SimpleDocumentProvider() {
			protected void setupDocument(IDocument document) {
				if (document != null) {
					// The legal content types listed here must match the token data of the
					// partition rules; the processing-instruction token has null data, so it is
					// not listed and falls into the default type.
					IDocumentPartitioner partitioner = new FastPartitioner(new XMLPartitionScanner(), new String[] { XML_TAG, XML_COMMENT });
					partitioner.connect(document);
					document.setDocumentPartitioner(partitioner);
				}
			}
		};
		super.internal_init();
		setSourceViewerConfiguration(new XMLConfiguration());
	}

	/**
	 * Comments and tags are partitions of their own; processing instructions stay in the default
	 * partition (a token without content type), where the XMLScanner colours them.
	 */
	private static class XMLPartitionScanner extends RuleBasedPartitionScanner {

		XMLPartitionScanner() {
			// Rule order matters: the "<!--" rule is tried before the generic "<" rule, otherwise
			// a comment would be taken as a tag ending at its first ">"; for the same reason "<?"
			// comes before "<" and keeps processing instructions out of the tag partition.
			setPredicateRules(new IPredicateRule[] { new MultiLineRule("<!--", "-->", new Token(XML_COMMENT)),
					new MultiLineRule("<?", "?>", new Token(null)), new MultiLineRule("<", ">", new Token(XML_TAG)) });
		}
	}

	private static class XMLConfiguration extends SourceViewerConfiguration {

		public String[] getConfiguredContentTypes(ISourceViewer sourceViewer) {
			// The default type carries the plain text and the processing instructions, so it needs
			// a reconciler entry just like the two named types.
			return new String[] { IDocument.DEFAULT_CONTENT_TYPE, XML_COMMENT, XML_TAG };
		}

		public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer) {
			PresentationReconciler reconciler = new PresentationReconciler();

			// Each partition type gets one DefaultDamagerRepairer as both damager and repairer;
			// the default token set here colours whatever the scanner's own rules do not match.
			XMLTagScanner tagScanner = new XMLTagScanner(null);
			tagScanner.setDefaultReturnToken(new Token(new TextAttribute(ColorManager.getColor(IXMLColorConstants.TAG))));
			DefaultDamagerRepairer dr = new DefaultDamagerRepairer(tagScanner);
			reconciler.setDamager(dr, XML_TAG);
			reconciler.setRepairer(dr, XML_TAG);

			XMLScanner scanner = new XMLScanner(null);
			scanner.setDefaultReturnToken(new Token(new TextAttribute(ColorManager.getColor(IXMLColorConstants.DEFAULT))));
			dr = new DefaultDamagerRepairer(scanner);
			reconciler.setDamager(dr, IDocument.DEFAULT_CONTENT_TYPE);
			reconciler.setRepairer(dr, IDocument.DEFAULT_CONTENT_TYPE);

			// The comment scanner has no rules, so the whole comment partition takes the comment
			// colour.
			RuleBasedScanner commentScanner = new RuleBasedScanner();
			commentScanner.setDefaultReturnToken(new Token(new TextAttribute(ColorManager.getColor(IXMLColorConstants.XML_COMMENT))));
			dr = new DefaultDamagerRepairer(commentScanner);
			reconciler.setDamager(dr, XML_COMMENT);
			reconciler.setRepairer(dr, XML_COMMENT);

			return reconciler;
		}
	}
}
