/*
 * Turns a line of text into tokens with integer ids. getTokens splits the text on punctuation and
 * whitespace and drops pieces found in ignoreTokens, which holds weekday, month, time-unit and
 * time-zone words. It then classes each remaining piece by the first of a chain of regular
 * expressions that the piece fully matches, and drops pieces that no pattern accepts. getTokenId
 * maps each kept string to a number through a map and counter shared by every call on the
 * instance, so a string keeps its id across texts. If nothing survives, the whole text becomes one
 * token.
 */
package com.britevio.boom.sim.token;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;


/**
 * Tokenizer that breaks down a text to tokens.
 * <p>
 * The tokens are splitted by the following characters: {@code !"#$%&'()*+, :;<=>?@[]^`´{|}~\t\n}
 * If the token matches the criteria of a ip, mib object id or a path, it will not splitted into subtokens too.
 *
 */
public class AdvancedTokenizer implements Tokenizer
{
  /**
   * Only the first exact occurrence of this id in a text is dropped, and seeing it turns on the
   * vendor-prefix rule in getTokens; later occurrences are kept as MIB unless that rule has
   * already fired.
   */
  private static final String TRAP_ID_MIB = ".1.3.6.1.6.3.1.1.4.1.0";
  /**
   * After the trap id, the first id starting with this prefix, leading dot included, is kept, and
   * every numeric id after it in the same text is dropped.
   */
  private static final String TRAP_ID_VENDOR_PREFIX = ".1.3.6.1.4.1.";

  //simple single word
  private Pattern simpleWords = Pattern.compile("^[\\p{Alpha}]+\\.?$");

  //match the start of an identifier
  private Pattern identifier = Pattern.compile("^\\p{Alpha}+.*$");

  //a simple decimal value or decimal value with . at the end
  private Pattern decimalValue = Pattern.compile("^\\d+(\\.\\d+)?\\.?$");

  private Pattern ipV4Address = Pattern.compile("(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})");

  //1.3.* numeric SNMP object ids, optionally starting with a dot
  private Pattern mibNumIds = Pattern.compile("\\.?1\\.3\\.(\\d+\\.){4,}\\d*");

  //dotted names with at least three parts, e.g. qualified class names
  private Pattern exceptions = Pattern.compile("\\w{3,5}\\.\\w+\\.[\\w\\.]+");

  //a unix path like /some/path or a windows path like c:\windows\directory
  private Pattern urls = Pattern.compile("/.*|[\\p{Lower}\\p{Upper}]:\\\\.*");

  //matches MIB object names followed by a numeric index, e.g. "ifIndex.1"
  private Pattern mibStringIds = Pattern.compile("^\\p{Alpha}+\\.\\d+$");
	
  private Set<String> ignoreTokens;
  /**
   * Keys are the exact token text, so 'Error' and 'error' get different ids. Entries are never
   * removed, so an id stays fixed for the instance's lifetime.
   */
  private Map<String, Integer> tokenToIdMap = new ConcurrentHashMap<String, Integer>(10000);

  private int sequenceId = 0;

  /**
   * Creates a new tokenizer.
   */
  public AdvancedTokenizer()
  {
    // Every entry is lowercase because getTokens looks up the lowercased piece, so an entry with
    // capitals would never match.
    ignoreTokens = new HashSet<String>();
    addWeekDays(ignoreTokens);
    addMonths(ignoreTokens);
    addTimeTokens(ignoreTokens);
    addTimeZones(ignoreTokens);
    // This id is dropped only on an exact match; a longer id that begins with it, for example with
    // a trailing .0, is kept.
    ignoreTokens.add(".1.3.6.1.2.1.1.3");
  }

  @Override
  public List<Token> getTokens(String text)
  {
  	int position = 0;
  	
    // Splitting with a negative limit keeps an empty string between adjacent separators. So every
    // separator advances position by exactly one and offsets stay aligned with text. A colon after a
    // lone letter and before a backslash is not a separator, so windows paths stay whole.
    String[] tokens = text.split("[!\"#$%&'()*+, ;<=>?@\\[\\]\\^`´{|}~\t\n]|:(?!\\\\)"
        + "|(?<!(?:^|[!\"#$%&'()*+, :;<=>?@\\[\\]\\^`´{|}~\t\n])[\\p{Lower}\\p{Upper}]):", -1);
    List<Token> filteredTokens = new ArrayList<Token>(tokens.length);

    	
    //avoids too much vendor specific tokens
    boolean trapIdMibFound = false;
    // Both flags are local, so the MIB thinning starts over for every text.
    boolean ignoreMibs = false;

	
    for (String tokenString : tokens) {
    	// Empty pieces come from adjacent separators or from a separator at either end. They yield
    	// no token but still move position on below.
    	if( tokenString.length() > 0) {
    		
    	
      	
        String lowerCaseToken = tokenString.toLowerCase();

         
        // The lookup ignores case, so 'GMT' and 'Gmt' are dropped, while the ids below come from
        // the original spelling.
        if (!ignoreTokens.contains(lowerCaseToken)) {

         	
          // The checks run in this order and the first full match wins. For example, c:\temp would
          // also match identifier, but it is caught earlier as a path.
          if (simpleWords.matcher(tokenString).matches()) {
      			
      			
            // The id comes from the piece as written, trailing dot included, so 'error.' and
            // 'error' get different ids.
            Token token = new Token (getTokenId(tokenString), position, tokenString.length());
            token.setTokenClassId(Token.SIMPLE_WORD);
            
            
            // Both neighbours must exist, so a word at the very start or end of text is never
            // reclassified.
            if(position > 0 && position + tokenString.length() < text.length()){
      			
      			
                char charBefore = text.charAt(position - 1);
                char charAfter	=  text.charAt(position + tokenString.length());
                
                // Quotes are separators, so these neighbours are the separators around the piece,
                // and they need not be the same kind. In "say 'foo' now", foo starts at 5 with
                // quotes at 4 and 8, so it becomes IDENTIFIER.
                if((charBefore == '\'' 	|| charBefore == '"'  || charBefore == '´'  || charBefore == '`') &&
                   (charAfter  == '\''	|| charAfter  == '"'  || charAfter  == '´'  || charAfter  == '`'))
                {
                	token.setTokenClassId(Token.IDENTIFIER);
                }
            }
            
           
            filteredTokens.add(token);
          }
          else if (this.ipV4Address.matcher(tokenString).matches()) {
        	Token token = new Token (getTokenId(tokenString), position, tokenString.length());
            token.setTokenClassId(Token.IP);
           
            filteredTokens.add(token);
          }

          else if (mibNumIds.matcher(tokenString).matches()) {
            // Example: the pieces .1.3.6.1.2.1.1.5.0, TRAP_ID_MIB, .1.3.6.1.4.1.9.9.1 and
            // .1.3.6.1.2.1.2.2.1 give a MIB token for the first, nothing for the trap id, a MIB
            // token for the vendor id, and nothing for the last.
            if (!trapIdMibFound && tokenString.equals(TRAP_ID_MIB)) {
              trapIdMibFound = true;
            }
            else if (!ignoreMibs && trapIdMibFound &&
                tokenString.startsWith(TRAP_ID_VENDOR_PREFIX)) {
              // From here on ignoreMibs stays true, so every later numeric id in this text is
              // dropped, vendor-prefixed or not.
              ignoreMibs = true;
              Token token = new Token (getTokenId(tokenString), position, tokenString.length());
              token.setTokenClassId(Token.MIB);
              
              filteredTokens.add(token);
            }
            else if (!ignoreMibs) {
              // This branch takes ids seen before the trap id, including vendor-prefixed ones, and
              // repeats of the trap id.
              Token token = new Token (getTokenId(tokenString), position, tokenString.length());
              token.setTokenClassId(Token.MIB);
              
              filteredTokens.add(token);
            }
          }
          else if (exceptions.matcher(tokenString).matches()) {
            // This matches dotted names of three or more parts whose first part has three to five
            // word characters, such as java.lang.String. They keep the UNKNOWN class set by the
            // Token constructor. The check must come before identifier, which would otherwise
            // claim them.
            filteredTokens.add(new Token(getTokenId(tokenString), position, tokenString.length()));
          }
          else if (urls.matcher(tokenString).matches()) {
        	// The colon of c:\... survives splitting only in this letter-colon-backslash shape.
        	Token token = new Token (getTokenId(tokenString), position, tokenString.length());
            token.setTokenClassId(Token.PATH);
           
            filteredTokens.add(token);
          }
          else if (mibStringIds.matcher(tokenString).matches()) {
            // The numeric suffix is cut off, so ifIndex.1 and ifIndex.2 both get the id of
            // ifIndex. The token's length covers only those 7 letters.
            String filteredToken = tokenString.replaceAll("\\..*", "");
            filteredTokens.add(new Token(getTokenId(filteredToken), position, filteredToken.length()));
          }

          else if (identifier.matcher(tokenString).matches()) {
            
            // This takes anything else that starts with letters, such as eth0 or a-b. Pieces that
            // fail every check, like 42, 3.14 or _x, are dropped.
            Token token = new Token (getTokenId(tokenString), position, tokenString.length());
            token.setTokenClassId(Token.IDENTIFIER);
                                   
            filteredTokens.add(token);
          }
    	}
    	} 
    	// This runs for ignored, empty and unmatched pieces too; skipping any of them would shift
    	// every later start offset.
    	position += tokenString.length() + 1;
    } 

    //there are no tokens left, so the whole text becomes a single token
    if (filteredTokens.size() == 0) {
      // For example, 12:30:45 splits into 12, 30 and 45, and none of these matches a pattern. So a
      // single UNKNOWN token spans all 8 characters, with the id of the whole text.
      filteredTokens.add(new Token(getTokenId(text), 0, text.length()));
    }

    return filteredTokens;
  }

  /**
   * Returns the id stored for the exact string, or on first sight stores and returns the next
   * counter value.
   */
  private Integer getTokenId(String token) {
	
    Integer result = tokenToIdMap.get(token);
    if (result == null) {
      result = ++sequenceId; 
      tokenToIdMap.put(token, result);
    }
    return result;
  }


  /**
   * The text splits into aasdf (SIMPLE_WORD at 0), /root/blubb (PATH at 6) and c:\temp\ahu (PATH
   * at 18, its colon not a split point). The demo prints a count of 3, then Math.round(2 * 0.8f) =
   * 2, then ids 1 2 3.
   */
  public static void main(String[] args) {


   String text = "aasdf /root/blubb c:\\temp\\ahu";
    
    Tokenizer tokenizer = new AdvancedTokenizer();

    List<Token> tokens = tokenizer.getTokens(text);
	System.out.println("TokensCount: " + tokens.size());
	System.out.println("TokensToMatch: " + Math.round((tokens.size()-1)* 0.8f));
   
	for (Token token : tokens) 
		System.out.print(token.getTokenId() + " ");

  }

  private void addWeekDays(Set<String> ignoreTokens) {
    ignoreTokens.add("mon");
    ignoreTokens.add("mo");

    ignoreTokens.add("tue");
    ignoreTokens.add("tu");

    ignoreTokens.add("wed");
    ignoreTokens.add("we");

    ignoreTokens.add("thu");
    ignoreTokens.add("th");


    ignoreTokens.add("fri");
    ignoreTokens.add("fr");

    ignoreTokens.add("sat");
    ignoreTokens.add("sa");

    ignoreTokens.add("sun");
  }

  /**
   * Because the lookup ignores case, the word may is dropped wherever it appears.
   */
  private void addMonths(Set<String> ignoreTokens) {
	// english month names abbreviation
	ignoreTokens.add("jan");
	ignoreTokens.add("feb"); 
	ignoreTokens.add("mar");
	ignoreTokens.add("apr"); 
	ignoreTokens.add("may"); 
	ignoreTokens.add("june");
	ignoreTokens.add("jun");
	ignoreTokens.add("july"); 
	ignoreTokens.add("jul"); 
	ignoreTokens.add("aug"); 
	ignoreTokens.add("sept"); 
	ignoreTokens.add("sep"); 
	ignoreTokens.add("oct"); 
	ignoreTokens.add("nov"); 
    ignoreTokens.add("dec");
	     
  }

  /**
   * Single letters are dropped, so in "5 s" both pieces vanish: 5 matches no pattern and s is
   * ignored.
   */
  private void addTimeTokens(Set<String> ignoreTokens) {
    ignoreTokens.add("h");

    ignoreTokens.add("m");
    ignoreTokens.add("min");

    ignoreTokens.add("s");
    ignoreTokens.add("sec");

    ignoreTokens.add("d");
  }

  /**
   * Some entries are also ordinary words, such as cat, art, east, west and volt, and those words
   * are dropped in every text.
   */
  private void addTimeZones(Set<String> ignoreTokens) {
    ignoreTokens.add("acdt");
    ignoreTokens.add("acst");
    ignoreTokens.add("act");
    ignoreTokens.add("adt");
    ignoreTokens.add("aedt");
    ignoreTokens.add("aest");
    ignoreTokens.add("aft");
    ignoreTokens.add("akdt");
    ignoreTokens.add("akst");
    ignoreTokens.add("amst");
    ignoreTokens.add("amt");
    ignoreTokens.add("art");
    ignoreTokens.add("ast");
    ignoreTokens.add("awdt");
    ignoreTokens.add("awst");
    ignoreTokens.add("azost");
    ignoreTokens.add("azt");
    ignoreTokens.add("bdt");
    ignoreTokens.add("biot");
    ignoreTokens.add("bit");
    ignoreTokens.add("bot");
    ignoreTokens.add("brst");
    ignoreTokens.add("brt");
    ignoreTokens.add("bst");
    ignoreTokens.add("btt");
    ignoreTokens.add("cat");
    ignoreTokens.add("cct");
    ignoreTokens.add("cdt");
    ignoreTokens.add("cedt");
    ignoreTokens.add("cest");
    ignoreTokens.add("cet");
    ignoreTokens.add("chadt");
    ignoreTokens.add("chast");
    ignoreTokens.add("chot");
    ignoreTokens.add("chst");
    ignoreTokens.add("chut");
    ignoreTokens.add("cist");
    ignoreTokens.add("cit");
    ignoreTokens.add("ckt");
    ignoreTokens.add("clst");
    ignoreTokens.add("clt");
    ignoreTokens.add("cost");
    ignoreTokens.add("cot");
    ignoreTokens.add("cst");
    ignoreTokens.add("ct");
    ignoreTokens.add("cvt");
    ignoreTokens.add("cwst");
    ignoreTokens.add("cxt");
    ignoreTokens.add("davt");
    ignoreTokens.add("ddut");
    ignoreTokens.add("dft");
    ignoreTokens.add("easst");
    ignoreTokens.add("east");
    ignoreTokens.add("eat");
    ignoreTokens.add("ect");
    ignoreTokens.add("edt");
    ignoreTokens.add("eedt");
    ignoreTokens.add("eest");
    ignoreTokens.add("eet");
    ignoreTokens.add("egst");
    ignoreTokens.add("egt");
    ignoreTokens.add("eit");
    ignoreTokens.add("est");
    ignoreTokens.add("fet");
    ignoreTokens.add("fjt");
    ignoreTokens.add("fkst");
    ignoreTokens.add("fkt");
    ignoreTokens.add("fnt");
    ignoreTokens.add("galt");
    ignoreTokens.add("gamt");
    ignoreTokens.add("gft");
    ignoreTokens.add("gilt");
    ignoreTokens.add("gmt");
    ignoreTokens.add("gst");
    ignoreTokens.add("gyt");
    ignoreTokens.add("hadt");
    ignoreTokens.add("haec");
    ignoreTokens.add("hast");
    ignoreTokens.add("hkt");
    ignoreTokens.add("hmt");
    ignoreTokens.add("hovt");
    ignoreTokens.add("hst");
    ignoreTokens.add("ibst");
    ignoreTokens.add("ict");
    ignoreTokens.add("idt");
    ignoreTokens.add("iot");
    ignoreTokens.add("irdt");
    ignoreTokens.add("irkt");
    ignoreTokens.add("irst");
    ignoreTokens.add("jst");
    ignoreTokens.add("kgt");
    ignoreTokens.add("kost");
    ignoreTokens.add("krat");
    ignoreTokens.add("kst");
    ignoreTokens.add("lhst");
    ignoreTokens.add("lint");
    ignoreTokens.add("magt");
    ignoreTokens.add("mart");
    ignoreTokens.add("mawt");
    ignoreTokens.add("mdt");
    ignoreTokens.add("met");
    ignoreTokens.add("mest");
    ignoreTokens.add("mht");
    ignoreTokens.add("mist");
    ignoreTokens.add("mit");
    ignoreTokens.add("mmt");
    ignoreTokens.add("msk");
    ignoreTokens.add("mst");
    ignoreTokens.add("mut");
    ignoreTokens.add("mvt");
    ignoreTokens.add("myt");
    ignoreTokens.add("nct");
    ignoreTokens.add("ndt");
    ignoreTokens.add("nft");
    ignoreTokens.add("npt");
    ignoreTokens.add("nst");
    ignoreTokens.add("nt");
    ignoreTokens.add("nut");
    ignoreTokens.add("nzdt");
    ignoreTokens.add("nzst");
    ignoreTokens.add("omst");
    ignoreTokens.add("orat");
    ignoreTokens.add("pdt");
    ignoreTokens.add("pet");
    ignoreTokens.add("pett");
    ignoreTokens.add("pgt");
    ignoreTokens.add("phot");
    ignoreTokens.add("pkt");
    ignoreTokens.add("pmdt");
    ignoreTokens.add("pmst");
    ignoreTokens.add("pont");
    ignoreTokens.add("pst");
    ignoreTokens.add("pyst");
    ignoreTokens.add("pyt");
    ignoreTokens.add("ret");
    ignoreTokens.add("rott");
    ignoreTokens.add("sakt");
    ignoreTokens.add("samt");
    ignoreTokens.add("sast");
    ignoreTokens.add("sbt");
    ignoreTokens.add("sct");
    ignoreTokens.add("sgt");
    ignoreTokens.add("slst");
    ignoreTokens.add("sret");
    ignoreTokens.add("srt");
    ignoreTokens.add("sst");
    ignoreTokens.add("syot");
    ignoreTokens.add("taht");
    ignoreTokens.add("tha");
    ignoreTokens.add("tjt");
    ignoreTokens.add("tkt");
    ignoreTokens.add("tlt");
    ignoreTokens.add("tmt");
    ignoreTokens.add("tot");
    ignoreTokens.add("tvt");
    ignoreTokens.add("uct");
    ignoreTokens.add("ulat");
    ignoreTokens.add("usz1");
    ignoreTokens.add("utc");
    ignoreTokens.add("uyst");
    ignoreTokens.add("uyt");
    ignoreTokens.add("uzt");
    ignoreTokens.add("vet");
    ignoreTokens.add("vlat");
    ignoreTokens.add("volt");
    ignoreTokens.add("vost");
    ignoreTokens.add("vut");
    ignoreTokens.add("wakt");
    ignoreTokens.add("wast");
    ignoreTokens.add("wat");
    ignoreTokens.add("wedt");
    ignoreTokens.add("west");
    ignoreTokens.add("wet");
    ignoreTokens.add("wit");
    ignoreTokens.add("wst");
    ignoreTokens.add("yakt");
    ignoreTokens.add("yekt");
    ignoreTokens.add("z");
  }

}
