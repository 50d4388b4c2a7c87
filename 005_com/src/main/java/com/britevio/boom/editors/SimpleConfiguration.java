/*
 * Sets up syntax colouring and tab width for a source viewer. The presentation reconciler links
 * two content types to damager/repairers. "keyword" is coloured through a keyword scanner that is
 * built once and then cached. "singleComment" is coloured from a '#' to the end of the line. The
 * colours come from ISimpleColorConstants through ColorManager.
 */
package com.britevio.boom.editors;

import com.britevio.boom.editors.xml.ColorManager;

import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.EndOfLineRule;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.ITokenScanner;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;

public class SimpleConfiguration extends SourceViewerConfiguration {
	
	private ColorManager m_colorManager;
	
	private SimpleKeyWordScanner m_keyWordScanner;
	
	public SimpleConfiguration(ColorManager colorManager) {
		super();
		m_colorManager = colorManager;
	}
    
	/**
	 * tab with is two
	 * 
	 * @see org.eclipse.jface.text.source.SourceViewerConfiguration#getTabWidth(org.eclipse.jface.text.source.ISourceViewer)
	 */
	public int getTabWidth(ISourceViewer sourceViewer) {
        // A tab is shown as two columns wide.
        return 2;
    }
	
	/**
	 * Only partitions whose content type is exactly "keyword" or "singleComment" get damage and
	 * repair, so these names must match the partition types the document's partitioner produces.
	 * Text in other content types is not coloured by this reconciler.
	 */
	public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer) {
        PresentationReconciler reconciler = new PresentationReconciler();
		
        DefaultDamagerRepairer dr = new DefaultDamagerRepairer(getSimpleKeyWordScanner());     
        reconciler.setDamager(dr, "keyword");
        reconciler.setRepairer(dr, "keyword");
        
		dr = new DefaultDamagerRepairer(new SingleCommentScanner());  
        reconciler.setDamager(dr, "singleComment");
        reconciler.setRepairer(dr, "singleComment");

        return reconciler;
    }
	
    protected ITokenScanner getSimpleKeyWordScanner() {
        // The scanner is created on first use and reused on later calls. Its default return token
        // colours any text that no rule matches with the KEYWORD colour.
        if (m_keyWordScanner == null) { 
            m_keyWordScanner = new SimpleKeyWordScanner();
            m_keyWordScanner.setDefaultReturnToken(
                new Token(
                        new TextAttribute(
                                ColorManager.getColor(ISimpleColorConstants.KEYWORD))));
        }
        return m_keyWordScanner.getScanner();
    }
    
	public class SingleCommentScanner extends RuleBasedScanner
    {
        public SingleCommentScanner()
        {
            IToken token = new Token(new TextAttribute(ColorManager.getColor(ISimpleColorConstants.BASH_COMMENT)));
            // The rule matches from '#' through the end of the line, so "echo x # note" colours
            // only "# note".
            IRule singleLineRule = new EndOfLineRule("#", token);
            IRule[] rules = { singleLineRule };
    
            setRules(rules);
        }
    }
}
