/*
 * Streams markup tokens from an InputStream into a Deck, turning tags into deck calls for text
 * runs, breaks, paragraphs, anchors, selects and options, inputs, images, do-actions and card
 * events. parse prepares the loader and deck, builds the tokenizer once, then hands off to
 * processTokens, which dispatches each start tag by Text.tagCode, recurses for the element body
 * and finally calls endTag. Shared fields carry state between these steps: cardState gates nearly
 * all output to the active card, handle holds the deck handle opened by one start tag until its
 * end tag, and the select and option fields accumulate until their end tags flush them. reset
 * drops references once parsing is over.
 */
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

public final class PageParser {

	private Listener listener;

	public Tokenizer tokenizer = null;

	private Link event = null;

	private Object template = null;

	private Deck deck = null;

	/**
	 * -1 means outside the active card; startCard sets 1, and nearly every handler returns early
	 * while it is -1. Reaching the active card's end sets it back to -1 and stops the parse.
	 */
	private int cardState = -1;

	/**
	 * Smallest numeric text seen inside a linked anchor. Because addText compares with <=, texts
	 * "3", "1", "2" leave it at 3, then 1; "2" is ignored, and a later "1" would overwrite the
	 * loader data again.
	 */
	private int minNumber = 999;

	/**
	 * Pending data taken from the deck right after deck.go for a linking tag; it is cleared at
	 * that tag's end.
	 */
	private byte[] anchorData = null;

	/**
	 * 0 means no handle is open. Start tags overwrite it and their end tags set it back to 0; some
	 * checks compare against -1 instead.
	 */
	private int handle = 0; // 当前 handle

	private boolean inSelect = false;

	private String selectName = null;

	private String selectValue = null;

	private String selectIName = null;

	private String selectIValue = null;

	private boolean selectMultiple = false;

	private Vector options = null;

	private boolean inOption = false;

	private String optionValue = null;

	private String optionOnPick = null;

	private String optionText = null;

	private Link optionEvent = null;

	private boolean inAnchor = false;

	private String anchorText = null;

	private boolean inDo = false;

	private String doLabel = null;

	String baseUrl;

	public long timerValue = -1;

	public Vector events = null;

	String cardId = null;

	boolean done = false;

	private int optionCount = 0;

	private Hashtable variables = null;

	private Hashtable indexVariables = null;

	/**
	 * When 1, text goes to the sink through SinkWriter, keyed by the latest start-tag name, and no
	 * deck calls are made.
	 */
	int mode = 0;
	Sink sink = null;

	public Loader loader;

	public Loader fetcher;

	private String sinkTag = null;

	private int align = 0;

	private byte ucadCount = 0;

	private int fontStyle = 0;

	/**
	 * Combined with fontStyle by Text.packStyle for every styled deck call.
	 */
	private int fontSize = Text.fontFor(Text.defaultFontKey()).getSize();

	/**
	 * Collects text tokens between tags; it is flushed through addText before each start tag and
	 * at each end-of-element token.
	 */
	private StringBuffer textBuffer = new StringBuffer(128);

	public PageParser(Listener listener, Loader loader, Deck deck) {
		this.listener = listener;
		this.loader = loader;
		this.deck = deck;
	}

	/**
	 * Needs a non-null loader on the first call, because the tokenizer is built with
	 * loader.encoding. Since the tokenizer is kept in a field, later calls skip creation and
	 * continue from its current token.
	 */
	final void parse(InputStream stream) {
		try {
			// Deck preparation happens only when a loader is present and output is not redirected
			// to a sink.
			if (loader != null && sink == null) {
				loader.prepare();
				deck.begin();
				deck.setup();
				DeckUtil.prepare(deck);
			}
			if (tokenizer == null) {
				tokenizer = new Tokenizer(0);
				tokenizer.setInput(stream, loader.encoding);
				tokenizer.setState(0);
				tokenizer.next();
			}
			processTokens();
		} catch (Throwable e) {
			if (loader != null) {
				loader.succeeded = false;
			}
			if (e instanceof UnsupportedEncodingException) {
				throw sneakyThrow(e);
			}
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
			return;
		}
	}

	/**
	 * Processes one element level per call. Token type 1 ends the whole document, 2 is a start
	 * tag, 3 ends the current element and returns to the caller, and other types are text. A start
	 * tag with a body recurses into this method, so the nested call consumes tokens up to its own
	 * type 3 before endTag runs here.
	 */
	private void processTokens() {
		boolean finished = false;
		int type = 0;
		StringBuffer buffer = this.textBuffer;
		buffer.setLength(0);
		do {
			try {
				// Checked before every token so that the loader can cancel a long parse.
				if (loader != null && !loader.shouldContinue()) {
					return;
				}
				switch (type = tokenizer.nextType()) {
				case 1:
					finished = true;
					done = true;
					break;
				case 2: {
					if (buffer != null && buffer.length() > 0) {
						addText(buffer.toString());
						buffer.setLength(0);
					}
					String tag = tokenizer.name().toLowerCase();
					// In sink mode start tags only record their name; no deck output is produced.
					if (mode == 1) {
						sinkTag = tag;
					} else {
						switch (Text.tagCode(tag)) {
						case -1413299531:
							// Inside a card this opens anchor mode with a fresh "ext:" handle, and
							// addText routes text to anchorText until flushAnchor emits it.
							if (cardState != -1) {
								inAnchor = true;
								handle = deck.newHandle(Text.encodeText("ext:"), 0, 0, null, null);
							}
							break;
						case -1321546630:
							// A non-null template lets several handlers below act outside a card.
							template = new Object();
							break;
						case -1320208357:
							if (cardState != -1) {
								String ttype = tokenizer.attribute("type");
								// An event and its handle are created only when the type attribute
								// is non-empty; endTag attaches the handle to the event.
								if (ttype != null && ttype.length() != 0) {
									handle = deck.newHandle(Text.encodeText("ext:"), 0, 0, null, null);
									event = new Link(ttype);
								}
							}
							break;
						case 3240:
						case 105:
							fontStyle = 2;
							break;
						case -1010136971:
							startOption();
							break;
						case -906021636:
							startSelect();
							break;
						case -905767035:
							if (cardState != -1 || template != null || inDo) {
								int ac = tokenizer.attributeCount();
								if (ac > 0) {
									String name = "";
									String value = "";
									for (int ai = 0; ai < ac; ai++) {
										String an = tokenizer.attributeName(ai);
										if ("name".equals(an)) {
											name = tokenizer.attributeValue(ai);
										} else if ("value".equals(an)) {
											value = tokenizer.attributeValue(ai);
										}
									}
									// The converted value replaces the raw one only when
									// conversion yields text.
									String pref = convertText(value);
									if (Text.hasText(pref)) {
										value = pref;
									}
									// Once the current event has kind 1, pairs go to the static
									// Deck.variables table; otherwise they become attributes of
									// the open handle.
									if (event != null && event.kind == 1) {
										Deck.variables.put(name, value);
									} else if (handle != -1) {
										deck.setAttribute(handle, Text.encodeText(name), Text.encodeText(value));
									}
								}
							}
							break;
						case -891980137:
						case 98:
							fontStyle = 1;
							break;
						case 97:
							if (cardState != -1) {
								int ac = tokenizer.attributeCount();
								if (ac > 0) {
									String href = tokenizer.attribute("href");
									if (href != null && href.length() != 0) {
										String resolved = UrlResolver.resolve(baseUrl, href);
										// The deck's pending data is kept so that numeric text
										// inside this element can hand it to the loader.
										deck.go(resolved, tokenizer.attribute("confirm"));
										anchorData = deck.takePendingData();
									}
								}
							}
							break;
						case 112:
							startParagraph();
							break;
						case 117:
							fontStyle = 4;
							break;
						case 3152:
							addBreak();
							break;
						case 3211:
							startDo();
							break;
						case 3304: {
							// Skipped outside a card or template unless an anchor is open. The
							// post only happens when the tag has attributes.
							if (cardState == -1 && template == null && !inAnchor) {
								break;
							}
							String action = "";
							String method = "";
							String acceptCharset = "";
							int ac = tokenizer.attributeCount();
							if (ac > 0) {
								for (int ai = 0; ai < ac; ai++) {
									String an = tokenizer.attributeName(ai);
									if ("href".equals(an)) {
										action = UrlResolver.resolve(baseUrl, tokenizer.attributeValue(ai));
									} else if ("method".equals(an)) {
										method = tokenizer.attributeValue(ai);
									} else if ("accept-charset".equals(an)) {
										acceptCharset = tokenizer.attributeValue(ai);
									} else if ("confirm".equals(an)) {
										tokenizer.attributeValue(ai);
									}
								}
								if (acceptCharset == null || acceptCharset.length() == 0) {
									acceptCharset = tokenizer.inputEncoding();
								}
								// The method match ignores case: "POST" gives 1, while a missing
								// or other method gives 0.
								byte be = "post".equals(method.toLowerCase()) ? (byte) 1 : (byte) 0;
								deck.post(Text.encodeText(action), be, Text.encodeText(acceptCharset), handle);
							}
							break;
						}
						case 3449395:
							startPrevTask();
							break;
						case 104387:
							if (cardState != -1) {
								int ac = tokenizer.attributeCount();
								if (ac > 0) {
									String imgSrc = "";
									String alt = "";
									for (int ai = 0; ai < ac; ai++) {
										String an = tokenizer.attributeName(ai);
										if ("src".equals(an)) {
											imgSrc = UrlResolver.resolve(baseUrl, tokenizer.attributeValue(ai));
										} else if ("width".equals(an)) {
											Text.parseSize(tokenizer.attributeValue(ai));
										} else if ("height".equals(an)) {
											Text.parseSize(tokenizer.attributeValue(ai));
										} else if ("alt".equals(an)) {
											alt = tokenizer.attributeValue(ai);
										}
									}
									// An image needs a src. An open handle takes the image,
									// otherwise pending anchor data does, otherwise the image is
									// wrapped in its own img element.
									if (imgSrc == null || imgSrc.length() == 0) {
										break;
									}
									alt = convertText(alt);
									if (Config.debugLevel == 0) {
										Text.logChar(Listener.logTag, '\u7f2c');
										Text.logEnd(Listener.logTag);
										if (Text.hasText(alt)) {
											Text.log(Listener.logTag, alt);
										}
									}
									if (handle != 0) {
										byte[] imgData = new byte[1];
										deck.addImage(handle, imgData, null, Text.encodeText(imgSrc),
												Text.encodeText(alt), 0, 0, false);
									} else if (anchorData != null) {
										deck.addImage(Text.encodeText(imgSrc), Text.encodeText(alt), null);
									} else {
										deck.element("img", null);
										deck.addImage(Text.encodeText(imgSrc), Text.encodeText(alt), null);
										deck.endElement();
									}
									// At nonzero debug levels the image is also fetched through
									// navigate.
									if (Config.debugLevel != 0 && imgSrc != null && imgSrc.length() != 0) {
										navigate(imgSrc, 1);
									}
								}
							}
							break;
						case 3046160:
							startCard();
							break;
						case 110364485:
							if (cardState != -1) {
								String timerVal = tokenizer.attribute("value");
								if (timerVal != null && timerVal.length() != 0) {
									try {
										// The value is divided by ten, so "50" becomes 5; a
										// non-numeric value leaves timerValue unchanged.
										timerValue = Long.parseLong(timerVal) / 10;
									} catch (NumberFormatException ne) {
									}
								}
							}
							break;
						case 100358090:
							startInput();
							break;
						case 1085444827:
							if (cardState == -1 && template == null) {
								break;
							}
							if (event != null) {
								// Kind 1 makes later name/value children write to Deck.variables
								// instead of handle attributes.
								event.kind = 1;
							}
							break;
						case 2009099354: {
							if (cardState == -1 && template == null) {
								break;
							}
							int ac = tokenizer.attributeCount();
							if (ac > 0) {
								String name = "";
								String value = "";
								for (int ai = 0; ai < ac; ai++) {
									String an = tokenizer.attributeName(ai);
									if ("name".equals(an)) {
										name = tokenizer.attributeValue(ai);
									} else if ("value".equals(an)) {
										value = tokenizer.attributeValue(ai);
									}
								}
								// Uses converter mode 2, while convertText uses mode 1.
								String prefixed = deck.textConverter.convert(value, 2, 0);
								if (handle != -1) {
									deck.setVariable(Text.encodeText(name), null, Text.encodeText(prefixed), handle);
								}
							}
							break;
						}
						}
					}
					// An empty element has no body to recurse into; otherwise the children are
					// parsed by a nested call before the end tag is handled.
					if (tokenizer.isEmpty()) {
						tokenizer.next();
					} else {
						tokenizer.next();
						processTokens();
					}
					// Closing the active card stops the whole parse and skips endTag, so any later
					// card in the stream is never processed.
					if ("card".equals(tag)) {
						if (cardState != -1) {
							cardState = -1;
							done = true;
							break;
						}
					}
					endTag(tag);
					// The tokenizer is advanced past the closing tag only while parsing continues.
					if (!done) {
						tokenizer.setState(3);
						tokenizer.next();
					}
					break;
				}
				case 3:
					if (buffer != null && buffer.length() > 0) {
						addText(buffer.toString());
						buffer.setLength(0);
					}
					finished = true;
					break;
				default: {
					String s = tokenizer.text();
					if (s != null && s.length() > 0) {
						// Type 4 text is always buffered and type 6 only when it has a name; type
						// 9 goes to handleUcad, and any other text is dropped.
						if (type == 4 || (type == 6 && tokenizer.name() != null)) {
							if (buffer == null) {
								buffer = new StringBuffer();
							}
							buffer.append(s);
						} else if (type == 9) {
							handleUcad(s);
						}
					}
					tokenizer.next();
					break;
				}
				}
			} catch (OutOfMemoryError ome) {
				if (listener != null) {
					listener.onOutOfMemory();
				}
			}
		} while (!finished && !done);
	}

	/**
	 * Mirrors the start-tag dispatch in processTokens and closes whatever state the matching start
	 * handler opened.
	 */
	private void endTag(String tagName) {
		if (mode == 1) {
			sinkTag = null;
			return;
		}
		switch (Text.tagCode(tagName)) {
		case -1413299531:
			if (cardState != -1 && inAnchor) {
				flushAnchor();
				inAnchor = false;
				handle = 0;
			}
			break;
		case -1321546630:
			deck.clearTemplate();
			template = null;
			break;
		case -1320208357:
			if (cardState != -1 && event != null) {
				// Inside an option the event is stored as optionEvent for the option record;
				// otherwise it is queued only if a handle was opened.
				if (inOption) {
					event.handle = handle;
					optionEvent = event;
				} else if (handle != 0) {
					event.handle = handle;
					handle = 0;
					addPendingLink(event);
				}
				event = null;
			}
			break;
		case 105:
		case 3240:
			fontStyle = 0;
			break;
		case -1010136971:
			if (cardState != -1) {
				if (optionText == null) {
					optionText = "";
				}
				boolean selected = false;
				if (inOption) {
					int size = options.size();
					// Selection rule: in a single select, an option whose value equals the select
					// value is selected; otherwise its 1-based position must equal ivalue. With
					// ivalue "2", the second option sees size 1, compares "2", and is selected; if
					// the select value is empty, it takes that option's value.
					if (!selectMultiple && optionValue != null && optionValue.equals(selectValue)) {
						selected = true;
					} else if (Integer.toString(size + 1).equals(selectIValue)) {
						selected = true;
						if (Text.isEmpty(selectValue)) {
							selectValue = optionValue;
						}
					}
					Object[] option = new Object[] { optionText, Text.encodeText(optionValue), optionOnPick, optionEvent };
					options.addElement(option);
					inOption = false;
				}
				// deck.addOption runs for every option closed inside a card, even when no option
				// record was added to options.
				deck.addOption(handle, Text.encodeText(optionText), Text.encodeText(optionValue),
						Text.encodeText(optionOnPick), selected);
				handle = 0;
				optionText = null;
				optionValue = null;
				optionOnPick = null;
				optionEvent = null;
			}
			break;
		case -906021636:
			if (cardState != -1) {
				deck.endSelect(handle);
				// Each name/value pair is published to Deck.variables only when both parts are
				// non-empty.
				if (Text.hasText(selectIName) && Text.hasText(selectIValue)) {
					Deck.variables.put(selectIName, selectIValue);
				}
				if (Text.hasText(selectName) && Text.hasText(selectValue)) {
					Deck.variables.put(selectName, selectValue);
				}
				inOption = false;
				inSelect = false;
				options = null;
				selectName = null;
				selectValue = null;
				selectIName = null;
				selectIValue = null;
				optionCount = 0;
			}
			break;
		case -891980137:
		case 98:
			fontStyle = 0;
			break;
		case 97:
			if (cardState != -1) {
				deck.endElement();
				anchorData = null;
			}
			break;
		case 112:
			// An aligned paragraph is closed properly; an unaligned one just ends with a line
			// break.
			if (align > 0) {
				deck.endParagraph();
			} else {
				addBreak();
			}
			align = 0;
			break;
		case 117:
			fontStyle = 0;
			break;
		case 3338:
			deck.clearTemplate();
			break;
		case 97536:
		case 3046160:
		case 3449395:
		case 109548807:
		case 1085444827:
		case 3304:
			break;
		case 3211:
			if (cardState != -1 || template != null) {
				// The do tag is emitted only if startDo accepted it and set inDo.
				if (inDo) {
					byte style = Text.packStyle(fontStyle, fontSize);
					deck.addTag(handle, "wml:do", doLabel, style, false);
				}
				inDo = false;
				handle = 0;
			}
			break;
		}
	}

	/**
	 * Checks run in order: sink mode (even outside a card), the card gate, empty text, then
	 * conversion. Inside a select or an anchor the text is only stored, and a later text run
	 * overwrites it.
	 */
	private void addText(String text) {
		if (mode == 1 && sinkTag != null && sink != null) {
			SinkWriter.write(sinkTag.toLowerCase(), text, sink);
			return;
		}
		if (cardState == -1) {
			return;
		}
		if (text == null || text.length() == 0) {
			return;
		}
		text = convertText(text);
		if (inSelect) {
			optionText = text;
			return;
		}
		if (inAnchor) {
			anchorText = text;
			return;
		}
		byte style = Text.packStyle(fontStyle, fontSize);
		deck.setFormat(1, style);
		deck.addChars(text.toCharArray());
		int num;
		// Numeric text inside a linked anchor hands the anchor's pending data and the card links
		// to the loader. For example, text "2" under minNumber 999 sets minNumber to 2.
		if (anchorData != null && Text.isNumber(text) && (num = Text.parseNumber(text)) <= minNumber) {
			minNumber = num;
			if (loader != null) {
				loader.pendingData = anchorData;
				loader.links = deck.cardLinks;
			}
		}
	}

	/**
	 * Acts only on text with the "UCAD[" prefix while a key is configured. The counter increments
	 * only when both of those checks pass, capping requests at UcadConfig.maxCount.
	 */
	private void handleUcad(String text) {
		if (text.startsWith("UCAD[") && Text.hasText(UcadConfig.key) && ucadCount++ < UcadConfig.maxCount) {
			if (text.length() < 7) {
				return;
			}
			boolean supported = false;
			// Drops the five-character prefix and the final character. For example,
			// "UCAD[v=1;ad=7]" becomes "v=1;ad=7", which gives version "1" and adId "7".
			text = text.substring(5, text.length() - 1).trim();
			String version = null;
			String adId = null;
			try {
				String[] parts = Text.split(text, ";");
				for (int i = 0; i < parts.length; ++i) {
					int eq = parts[i].indexOf('=');
					// A part without '=' makes substring throw; the catch then leaves supported
					// false.
					if ("v".equals(parts[i].substring(0, eq).toLowerCase())) {
						version = parts[i].substring(eq + 1, parts[i].length());
					}
					if ("ad".equals(parts[i].substring(0, eq).toLowerCase())) {
						adId = parts[i].substring(eq + 1, parts[i].length());
					}
				}
				if ("1".equals(version)) {
					supported = true;
				}
			} catch (Exception ex) {
			}
			if (supported) {
				String request = new StringBuffer().append(version).append(";").append(adId).toString();
				try {
					synchronized (this) {
						navigate(request, 3);
						wait();
					}
					return;
				} catch (Exception ex3) {
				}
			}
		}
	}

	/**
	 * Reads timer and enter-forward/backward targets into links that the loader can pick up
	 * through events. The ontimer handle is created with 0 as the third argument, and the enter
	 * handles with -1.
	 */
	private void startCard() {
		String id = null;
		String title = null;
		Link[] cardEvents = new Link[3];
		for (int i = 0; i < tokenizer.attributeCount(); ++i) {
			String attributeName;
			if ("ontimer".equals(attributeName = tokenizer.attributeName(i))) {
				cardEvents[0] = new Link("ontimer");
				String url = UrlResolver.resolve(baseUrl, tokenizer.attributeValue(i));
				cardEvents[0].handle = deck.newHandle(Text.encodeText(url), 0, 0, Text.encodeText(tokenizer.inputEncoding()), null);
			} else if ("onenterforward".equals(attributeName)) {
				cardEvents[1] = new Link("onenterforward");
				String url = UrlResolver.resolve(baseUrl, tokenizer.attributeValue(i));
				cardEvents[1].handle = deck.newHandle(Text.encodeText(url), 0, -1, Text.encodeText(tokenizer.inputEncoding()), null);
			} else if ("onenterbackward".equals(attributeName)) {
				cardEvents[2] = new Link("onenterbackward");
				String url = UrlResolver.resolve(baseUrl, tokenizer.attributeValue(i));
				cardEvents[2].handle = deck.newHandle(Text.encodeText(url), 0, -1, Text.encodeText(tokenizer.inputEncoding()), null);
			} else if ("id".equals(attributeName)) {
				id = tokenizer.attributeValue(i);
			} else if ("title".equals(attributeName)) {
				title = tokenizer.attributeValue(i);
			}
		}
		// A null cardId accepts the first card; otherwise only the card with the matching id
		// becomes active.
		if (cardId == null || cardId.equals(id)) {
			cardState = 1;
		}
		deck.setTitle(title);
		// The title is set for every card, but addPendingLink queues the events only if this card
		// became active.
		for (int j = 0; j < cardEvents.length; ++j) {
			if (cardEvents[j] != null) {
				addPendingLink(cardEvents[j]);
			}
			cardEvents[j] = null;
		}
	}

	private void startSelect() {
		if (cardState == -1) {
			return;
		}
		int attributeCount = tokenizer.attributeCount();
		inSelect = true;
		String name = "";
		String value = "";
		String iname = "";
		String ivalue = "";
		boolean multiple = false;
		for (int j = 0; j < attributeCount; ++j) {
			String attributeName;
			if ("name".equals(attributeName = tokenizer.attributeName(j))) {
				name = tokenizer.attributeValue(j);
			} else if ("value".equals(attributeName)) {
				value = tokenizer.attributeValue(j);
			} else if ("iname".equals(attributeName)) {
				iname = tokenizer.attributeValue(j);
			} else if ("ivalue".equals(attributeName)) {
				ivalue = tokenizer.attributeValue(j);
			} else {
				String attributeValue;
				if ("multiple".equals(attributeName) && (attributeValue = tokenizer.attributeValue(j)) != null && "true".equals(attributeValue.toLowerCase())) {
					multiple = true;
				}
			}
		}
		value = convertText(value);
		String indexValue = convertText(ivalue);
		// The name attribute defaults to "", so the select name is used, even when empty, in
		// preference to iname.
		String variableName = "";
		if (name != null) {
			variableName = name;
		} else if (iname != null) {
			variableName = iname;
		}
		selectName = variableName;
		selectValue = value;
		selectIName = iname;
		selectIValue = indexValue;
		selectMultiple = multiple;
		if (options != null) {
			options.removeAllElements();
			options = null;
		}
		// Each select starts a fresh list of option records, which the option end handler fills.
		options = new Vector();
		putVariable(variableName, "");
		if (iname != null && iname.length() > 0) {
			String storedValue = (indexValue == null || indexValue.length() == 0) ? "" : indexValue;
			if (cardState != -1) {
				if (indexVariables == null) {
					indexVariables = new Hashtable();
				}
				indexVariables.put(iname, storedValue);
			}
		}
		byte packStyle = Text.packStyle(fontStyle, fontSize);
		deck.select(handle, selectName, packStyle, selectMultiple);
	}

	private void startOption() {
		if (cardState == -1) {
			return;
		}
		int attributeCount = tokenizer.attributeCount();
		String onpick = "";
		String value = "";
		for (int i = 0; i < attributeCount; ++i) {
			String attributeName;
			if ("onpick".equals(attributeName = tokenizer.attributeName(i))) {
				onpick = UrlResolver.resolve(baseUrl, tokenizer.attributeValue(i));
			} else if ("value".equals(attributeName)) {
				value = tokenizer.attributeValue(i);
			}
		}
		// Options without a value get a running number that resets at each select's end, so
		// valueless options are numbered 1, 2, 3 in order.
		if (Text.isEmpty(value)) {
			++optionCount;
			value = String.valueOf(optionCount);
		}
		String converted = convertText(value);
		if (inSelect) {
			inOption = true;
			optionValue = converted;
			optionOnPick = onpick;
		}
	}

	private void startInput() {
		if (cardState == -1) {
			return;
		}
		int attributeCount;
		if ((attributeCount = tokenizer.attributeCount()) <= 0) {
			return;
		}
		String name = "";
		String value = "";
		String type = "";
		boolean disabled = false;
		// Default length limit, used when no maxlength attribute is present.
		int maxLength = 8192;
		int inputMode = 0;
		for (int i = 0; i < attributeCount; ++i) {
			String attributeName;
			if ("name".equals(attributeName = tokenizer.attributeName(i))) {
				name = tokenizer.attributeValue(i);
			} else if ("value".equals(attributeName)) {
				value = tokenizer.attributeValue(i);
			} else if ("type".equals(attributeName)) {
				type = tokenizer.attributeValue(i);
			} else if ("disabled".equals(attributeName)) {
				if (tokenizer.attributeValue(i).equals("true")) {
					disabled = true;
				}
			} else if ("maxlength".equals(attributeName)) {
				maxLength = Text.parseSize(tokenizer.attributeValue(i));
			} else if ("format".equals(attributeName)) {
				String attributeValue = tokenizer.attributeValue(i);
				// A format containing 'N' selects input mode 2 unless Text.formatMode is 3; a
				// password type later overrides this with mode 3.
				if (Text.formatMode != 3 && Text.hasText(attributeValue) && attributeValue.indexOf('N') != -1) {
					inputMode = 2;
				}
			}
		}
		String converted = convertText(value);
		if (Text.hasText(converted)) {
			value = converted;
		}
		// An empty value falls back to the current entry for this name in Deck.variables, or to
		// empty text.
		if (Text.isEmpty(value)) {
			value = Text.orEmpty((String) Deck.variables.get(name));
		}
		if ("password".equals(type)) {
			inputMode = 3;
		}
		byte style = Text.packStyle(fontSize, fontStyle);
		deck.addInput(handle, name, null, value, style, 1, maxLength, -1, 1, inputMode, disabled);
		putVariable(name, value);
	}

	private void addBreak() {
		if (cardState == -1) {
			return;
		}
		// Pending anchor text is emitted before the break so that it stays ahead of it in the
		// output.
		if (handle != -1) {
			flushAnchor();
		}
		deck.lineBreak();
	}

	private void flushAnchor() {
		if (!inAnchor) {
			return;
		}
		// Empty anchor text emits nothing. Clearing anchorText after emitting stops a later break
		// from repeating it.
		if (Text.hasText(anchorText)) {
			byte style = Text.packStyle(fontStyle, fontSize);
			deck.addTag(handle, "wml:anchor", anchorText, style, false);
			anchorText = null;
		}
	}

	private void startDo() {
		if (cardState == -1 && template == null) {
			return;
		}
		int attributeCount;
		if ((attributeCount = tokenizer.attributeCount()) <= 0) {
			return;
		}
		String type = "";
		String label = null;
		for (int i = 0; i < attributeCount; ++i) {
			String attributeName;
			if ("type".equals(attributeName = tokenizer.attributeName(i))) {
				type = tokenizer.attributeValue(i);
			} else if ("label".equals(attributeName)) {
				label = tokenizer.attributeValue(i);
			}
		}
		inDo = true;
		// Without a label, the type serves as the button text; the "refresh" type gets its own
		// target.
		doLabel = (label == null) ? type : label;
		String target = "ext:";
		if ("refresh".equals(type)) {
			target = "ext:refresh";
		}
		handle = deck.newHandle(Text.encodeText(target), 0, 0, null, null);
	}

	private void startPrevTask() {
		if (cardState == -1 && template == null) {
			return;
		}
		String previousUrl = null;
		// Goes back to the loader's previous URL unless it is missing or starts with "ext:", in
		// which case it uses "ext:back". The link is added only inside an event, anchor or do.
		if (loader != null && loader.previous != null && loader.previous.url != null && !loader.previous.url.startsWith("ext:")) {
			previousUrl = loader.previous.url;
		}
		String prevTask = "ext:back";
		if (Text.hasText(previousUrl)) {
			prevTask = previousUrl;
		}
		if (event != null || inAnchor || inDo) {
			deck.addLink(Text.encodeText(prevTask), (byte) 0, null, handle);
		}
	}

	/**
	 * Links are queued only inside the active card; the vector is created on first use.
	 */
	private void addPendingLink(Link link) {
		if (cardState == -1) {
			return;
		}
		if (events == null) {
			events = new Vector();
		}
		events.addElement(link);
	}

	private void putVariable(String name, String value) {
		if (cardState == -1) {
			return;
		}
		if (variables == null) {
			variables = new Hashtable();
		}
		variables.put(name, value);
	}

	private String convertText(String s) {
		return deck.textConverter.convert(s, 1, 0);
	}

	/**
	 * Closes the tokenizer but leaves the field set, so a later parse would not build a new one;
	 * textBuffer is nulled too, so processTokens cannot run again after this.
	 */
	public final void reset() {
		if (tokenizer != null) {
			tokenizer.close();
		}
		textBuffer = null;
		if (variables != null) {
			variables.clear();
		}
		variables = null;
		if (indexVariables != null) {
			indexVariables.clear();
		}
		indexVariables = null;
		events = null;
		event = null;
		listener = null;
		template = null;
		selectValue = null;
		selectName = null;
		selectIValue = null;
		selectIName = null;
		optionValue = null;
		optionText = null;
		optionOnPick = null;
		loader = null;
		cardId = null;
		doLabel = null;
		baseUrl = null;
		anchorText = null;
		sink = null;
		sinkTag = null;
		anchorData = null;
	}

	private void startParagraph() {
		int attributeCount;
		if ((attributeCount = tokenizer.attributeCount()) > 0) {
			for (int i = 0; i < attributeCount; ++i) {
				String attributeName = tokenizer.attributeName(i);
				String attributeValue = tokenizer.attributeValue(i);
				if ("align".equals(attributeName)) {
					// "center" maps to 2 and "right" to 1; any other value leaves align at 0,
					// which produces a plain break.
					if ("center".equals(attributeValue)) {
						align = 2;
					} else if ("right".equals(attributeValue)) {
						align = 1;
					}
				}
			}
		}
		if (align > 0) {
			deck.setFormat(8, align);
			deck.beginParagraph();
		} else {
			addBreak();
		}
	}

	private void navigate(String url, int n) {
		if (Text.isEmpty(url)) {
			return;
		}
		if (n == 1 && Config.debugLevel == 0) {
			return;
		}
		if (fetcher == null) {
			fetcher = new Loader(deck);
			fetcher.start();
		}
		// For modes 2 and 3 the first caller becomes the fetcher's owner, and load receives true.
		if ((n == 2 | n == 3) && fetcher.owner == null) {
			fetcher.owner = this;
		}
		String string = url;
		switch (n) {
		case 1: {
			loader.activeFetcher = fetcher;
			break;
		}
		case 2: {
			string = new StringBuffer("ext:css:").append(url).toString();
			break;
		}
		case 3: {
			string = new StringBuffer("ucad://").append(url).toString();
			break;
		}
		}
		fetcher.load(string, (n == 2) | (n == 3));
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and is erased at runtime, so the original throwable
		// propagates unchanged; the RuntimeException return type only lets callers write "throw".
		throw (T) thrown;
	}
}
