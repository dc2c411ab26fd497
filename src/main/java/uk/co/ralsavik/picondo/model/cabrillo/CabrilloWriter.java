package uk.co.ralsavik.picondo.model.cabrillo;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.format.DateTimeFormatter;
import java.util.List;

import uk.co.ralsavik.picondo.model.entity.QSO;
import uk.co.ralsavik.picondo.model.util.ValidUtils;
import uk.co.ralsavik.picondo.view.util.ContestUtils;

/**
 * Cabrillo Writer for contest logs.
 * 
 * This writer generates Cabrillo format log files from QSO data and header information.
 * The format follows the Cabrillo specification (Version 3.0) with fixed field widths
 * and configurable exchange fields.
 */
public class CabrilloWriter {
	private static final String VERSION = "3.0";
	private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");
	private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("HHmm");
	
	// Cabrillo field widths according to specification
	private static final int FREQ_WIDTH = 5;           // KHz or MHz, right justified
	private static final int MODE_WIDTH = 2;           // Left justified
	private static final int DATE_WIDTH = 10;          // yyyy-mm-dd
	private static final int TIME_WIDTH = 4;           // HHMM
	private static final int CALLSIGN_WIDTH = 13;      // Case insensitive, left justified
	private static final int RST_WIDTH = 3;            // Right justified
	private static final int EXCH_WIDTH = 20;          // Left justified
	private static final int TRANSMITTER_WIDTH = 1;    // Only for TWO/UNLIMITED classes
	
	private final CabrilloHeader header;
	private final List<QSO> qsos;
	private final ContestUtils.OneOption exchangeOne;
	private final ContestUtils.TwoOption exchangeTwo;
	private final ContestUtils.ThreeOption exchangeThree;
	
	/**
	 * Creates a new CabrilloWriter with header, QSO data, and exchange options.
	 * 
	 * @param header The Cabrillo header information
	 * @param qsos The list of QSO records
	 * @param exchangeOne The first exchange field option (SERIAL, GRID, CALL, etc.)
	 * @param exchangeTwo The second exchange field option (BLANK, SERIAL, POWER, etc.)
	 * @param exchangeThree The third exchange field option (BLANK, NAME, CHECK, etc.)
	 * @throws IllegalArgumentException if any parameter is null or exchange options are inconsistent
	 */
	public CabrilloWriter(CabrilloHeader header, List<QSO> qsos, 
			ContestUtils.OneOption exchangeOne, 
			ContestUtils.TwoOption exchangeTwo, 
			ContestUtils.ThreeOption exchangeThree) {
		if (header == null) {
			throw new IllegalArgumentException("Header cannot be null");
		}
		if (qsos == null) {
			throw new IllegalArgumentException("QSO list cannot be null");
		}
		
		validateExchangeOptions(exchangeOne, exchangeTwo, exchangeThree);
		
		this.header = header;
		// The list is kept by reference, so later changes to it show up in the next output.
		this.qsos = qsos;
		this.exchangeOne = exchangeOne;
		this.exchangeTwo = exchangeTwo;
		this.exchangeThree = exchangeThree;
	}
	
	/**
	 * Validates that the exchange options are valid when used together.
	 * 
	 * @param one  The first exchange field option
	 * @param two  The second exchange field option
	 * @param three  The third exchange field option
	 * @throws IllegalArgumentException if the options are invalid
	 */
	private void validateExchangeOptions(ContestUtils.OneOption one, 
			ContestUtils.TwoOption two, 
			ContestUtils.ThreeOption three) {
		if (one == null) {
			throw new IllegalArgumentException("Exchange option one cannot be null");
		}
		if (two == null) {
			throw new IllegalArgumentException("Exchange option two cannot be null");
		}
		if (three == null) {
			throw new IllegalArgumentException("Exchange option three cannot be null");
		}
		
		// If two is BLANK, three must also be BLANK
		if (two == ContestUtils.TwoOption.BLANK && three != ContestUtils.ThreeOption.BLANK) {
			throw new IllegalArgumentException("If exchange two is BLANK, exchange three must also be BLANK");
		}
		
		// GRID cannot be used in both exchange one and two
		if (one == ContestUtils.OneOption.GRID && two == ContestUtils.TwoOption.GRID) {
			throw new IllegalArgumentException("GRID cannot be used in both exchange one and exchange two");
		} 

		// Options two and three are different enum types, so they are compared by constant name.
		// For example, NAME in both is rejected.
		if (two != ContestUtils.TwoOption.BLANK && three != ContestUtils.ThreeOption.BLANK) {
			String twoName = two.name();
			String threeName = three.name();
			if (twoName.equals(threeName)) {
				throw new IllegalArgumentException("Exchange two and three cannot have the same value: " + twoName);
			}
		}
	}
	
	/**
	 * Generates the complete Cabrillo format content as a string.
	 * 
	 * @return The Cabrillo formatted file content
	 */
	public String getCabrilloContent() {
		StringBuilder sb = new StringBuilder();
		
		// Section order is fixed: the header lines, then one line per QSO, then END-OF-LOG.
		appendHeader(sb);
		appendQsos(sb);
		sb.append("END-OF-LOG:\n");
		
		return sb.toString();
	}
	
	/**
	 * Writes the Cabrillo file to the specified path.
	 * 
	 * @param filePath The path where the file should be written
	 * @throws IOException if an I/O error occurs
	 */
	public void writeToFile(Path filePath) throws IOException {
		// newBufferedWriter opens the file and truncates it before the content is built. An
		// exception from getCabrilloContent therefore leaves an empty file. Output is UTF-8 with
		// "\n" line endings on every platform.
		try (BufferedWriter writer = Files.newBufferedWriter(filePath)) {
			writer.write(getCabrilloContent());
		}
	}
	
	/**
	 * Writes the Cabrillo file to the specified path.
	 * 
	 * @param filePath The path where the file should be written
	 * @throws IOException if an I/O error occurs
	 */
	public void writeToFile(String filePath) throws IOException {
		writeToFile(Path.of(filePath));
	}
	
	/**
	 * Appends the header section to the output buffer.
	 * 
	 * @param sb The StringBuilder to append to
	 */
	private void appendHeader(StringBuilder sb) {
		sb.append("START-OF-LOG: ").append(VERSION).append("\n");
		
		appendField(sb, "CALLSIGN", header.getCallsign());
		appendField(sb, "CONTEST", header.getContest());
		appendField(sb, "CATEGORY-OPERATOR", header.getCategoryOperator());
		appendField(sb, "CATEGORY-ASSISTED", header.getCategoryAssisted());
		appendField(sb, "CATEGORY-BAND", header.getCategoryBand());
		appendField(sb, "CATEGORY-POWER", header.getCategoryPower());
		appendField(sb, "CATEGORY-MODE", header.getCategoryMode());
		appendField(sb, "CATEGORY-TRANSMITTER", header.getCategoryTransmitter());
		appendField(sb, "CATEGORY-STATION", header.getCategoryStation());
		appendField(sb, "CATEGORY-TIME", header.getCategoryTime());
		appendField(sb, "CATEGORY-OVERLAY", header.getCategoryOverlay());
		
		// Written whenever present, including a score of zero.
		if (header.getClaimedScore() != null) {
			sb.append("CLAIMED-SCORE: ").append(header.getClaimedScore()).append("\n");
		}
		
		appendField(sb, "CLUB", header.getClub());
		appendField(sb, "CREATED-BY", header.getCreatedBy());
		appendField(sb, "EMAIL", header.getEmail());
		appendField(sb, "GRID-LOCATOR", header.getGridLocator());
		appendField(sb, "LOCATION", header.getLocation());
		appendField(sb, "NAME", header.getName());
		
		// Address fields - multiple ADDRESS lines
		for (String addressLine : header.getAddressLines()) {
			if (addressLine != null && !addressLine.trim().isEmpty()) {
				// Blank lines are skipped, and each address line is cut to 45 characters.
				sb.append("ADDRESS: ").append(truncate(addressLine, 45)).append("\n");
			}
		}
		
		appendField(sb, "ADDRESS-CITY", header.getAddressCity());
		appendField(sb, "ADDRESS-STATE-PROVINCE", header.getAddressStateProvince());
		appendField(sb, "ADDRESS-POSTALCODE", header.getAddressPostalCode());
		appendField(sb, "ADDRESS-COUNTRY", header.getAddressCountry());
		
		// Operators
		if (!header.getOperators().isEmpty()) {
			// All operators go on one line, separated by single spaces.
			sb.append("OPERATORS: ").append(String.join(" ", header.getOperators())).append("\n");
		}
		
		// OffTimes
		for (CabrilloHeader.OffTime offTime : header.getOffTimes()) {
			sb.append(String.format("OFFTIME: %s %s %s %s\n",
				offTime.getStartDate(), offTime.getStartTime(), 
				offTime.getEndDate(), offTime.getEndTime()));
		}
		
		// Soapbox - multiple lines
		for (String soapboxLine : header.getSoapboxLines()) {
			if (soapboxLine != null && !soapboxLine.trim().isEmpty()) {
				// Blank lines are skipped, and each soapbox line is cut to 75 characters.
				sb.append("SOAPBOX: ").append(truncate(soapboxLine, 75)).append("\n");
			}
		}
		
		appendField(sb, "CERTIFICATE", header.getCertificate());
		appendField(sb, "IOTA-ISLAND-NAME", header.getIotaIslandName());
	}
	
	/**
	 * Appends all QSO lines to the output buffer.
	 * 
	 * @param sb The StringBuilder to append to
	 */
	private void appendQsos(StringBuilder sb) {
		for (QSO qso : qsos) {
			sb.append(formatQsoLine(qso)).append("\n");
		}
	}
	
	/**
	 * Formats a single QSO into a Cabrillo QSO line.
	 * 
	 * Format: QSO: freq mode date time call rst exchange call rst exchange
	 * 
	 * @param qso  The QSO to format
	 * @return The formatted QSO line
	 */
	private String formatQsoLine(QSO qso) {
		StringBuilder line = new StringBuilder();
		
		line.append("QSO:");
		line.append(" ");
		
		// Frequency
		String freq = qso.getFreq();
		if (freq != null && !freq.isEmpty()) {
			// padRight right-justifies within 5 columns, so "144" becomes "  144". Longer values
			// are cut to their first 5 characters.
			line.append(padRight(formatFrequency(freq), FREQ_WIDTH));
		} else if (qso.getBand() != null) {
			// Fall back to band if frequency not available
			line.append(padRight(formatBandToFreq(qso.getBand()), FREQ_WIDTH));
		} else {
			line.append(repeat(' ', FREQ_WIDTH));
		}
		
		line.append(" ");
		
		// Mode
		line.append(padLeft(formatMode(qso.getMode()), MODE_WIDTH));
		line.append(" ");
		
		// Date
		line.append(qso.getQsoDate().format(DATE_FORMATTER));
		line.append(" ");
		
		// Time
		line.append(qso.getTimeOn().format(TIME_FORMATTER));
		line.append(" ");
		
		// My callsign (from QSO, or log header if not set)
		String myCall = qso.getStationCallsign() != null ? 
			qso.getStationCallsign() : header.getCallsign();
		// padLeft left-justifies the callsign in a 13-column field, cutting longer calls.
		line.append(padLeft(truncate(myCall, CALLSIGN_WIDTH), CALLSIGN_WIDTH));
		line.append(" ");
		
		// My RST (default to 599 if not set)
		line.append(padRight(formatRst(qso.getRstSent()), RST_WIDTH));
		line.append(" ");
		
		// My exchange
		line.append(padLeft(formatExchangeSent(qso), EXCH_WIDTH).trim());
		line.append(" ");
		
		// Their callsign
		line.append(padLeft(truncate(qso.getCall(), CALLSIGN_WIDTH), CALLSIGN_WIDTH));
		line.append(" ");
		
		// Their RST
		line.append(padRight(formatRst(qso.getRstRcvd()), RST_WIDTH));
		line.append(" ");
		
		// Their exchange
		line.append(padLeft(formatExchangeReceived(qso), EXCH_WIDTH).trim());
		
		return line.toString();
	}

	/**
	 * Adds a single space before every item except the first, even when the item is empty.
	 */
	public void addSpacedItem(StringBuilder builder, String item) {
		if(!builder.isEmpty()) {
			builder.append(" ");
		}
		builder.append(item);
	}
	
	/**
	 * Formats the exchange(s) sent by the log owner.
	 * 
	 * Serial numbers come from the QSO's sent serial; other fields are taken
	 * in order from the whitespace-separated sent exchange string.
	 * 
	 * @param qso The QSO to format
	 * @return The formatted exchange string (without RST)
	 */
	private String formatExchangeSent(QSO qso) {
		// Builds the sent exchange by handing out the whitespace-separated tokens of the sent
		// exchange string in order. SERIAL, BLANK and RST take no token, and each text field takes
		// the next one. Example: SERIAL, STATE and CHECK with stx 5 and "CA 72" give "5 CA 72".
		StringBuilder sent = new StringBuilder();
		String input = ValidUtils.getIfPresent(qso.getStxString()) != null ? ValidUtils.getIfPresent(qso.getStxString()) : null;
		String[] optionsAvailable = null;
		int optionsCount = 0;
		if(input != null) {
			optionsAvailable = input.split("\\s+");
			optionsCount = optionsAvailable.length;
		}

		// Handle exchange fields in order
		// Exchange 1
		boolean hasOneText = false;
		if(exchangeOne == ContestUtils.OneOption.SERIAL) {
			addSpacedItem(sent, formatSerial(qso.getStx()));
			// hasOneText stays false - SERIAL is always SERIAL
		} else if(exchangeOne != ContestUtils.OneOption.BLANK && exchangeOne != ContestUtils.OneOption.RST && optionsCount > 0) {
			addSpacedItem(sent, optionsAvailable[0]);
			hasOneText = true;
		}
		// Exchange 2
		boolean hasTwoText = false;
		if (exchangeTwo == ContestUtils.TwoOption.SERIAL) {
			addSpacedItem(sent, formatSerial(qso.getStx()));
			// hasTwoText stays false - SERIAL is always SERIAL
		} else if (exchangeTwo != ContestUtils.TwoOption.BLANK) {
			// A text exchange one has already taken token 0, so exchange two moves on to token 1.
			if (hasOneText && optionsCount > 1) {
				// If one had text, this uses [1]
				addSpacedItem(sent, optionsAvailable[1]);
				hasTwoText = true;
			} else if (!hasOneText && optionsCount > 0) {
				// If one was SERIAL or BLANK, this uses [0]
				addSpacedItem(sent, optionsAvailable[0]);
				hasTwoText = true;
			}
		}

		// Exchange 3
		if (exchangeThree != ContestUtils.ThreeOption.BLANK) {
			if (hasOneText && hasTwoText && optionsCount > 2) {
				// Both one and two had text, this uses [2]
				addSpacedItem(sent, optionsAvailable[2]);
			} else if (!hasOneText && !hasTwoText && optionsCount > 0) {
				// Both one and two were SERIAL/BLANK, only one input uses [0]
				addSpacedItem(sent, optionsAvailable[0]);
			} else if ((!hasOneText && hasTwoText) || (hasOneText && !hasTwoText)) {
				// Exactly one of one and two had text, this uses [1]
				if (optionsCount > 1) {
					addSpacedItem(sent, optionsAvailable[1]);
				}
			}
		}

		// Capped at 20 characters, which can cut the last field in the middle.
		return truncate(sent.toString(), EXCH_WIDTH);
	}

	/**
	 * Formats the exchange received from the other station.
	 * 
	 * @param qso The QSO to format
	 * @return The formatted exchange received
	 */
	private String formatExchangeReceived(QSO qso) {
		// Writes the received serial, then the whole received exchange string as one item, without
		// splitting it. Example: srx 12 and "CA 72" give "12 CA 72". When exchange one takes text
		// and exchange two is SERIAL, the serial goes after the first received token instead.
		StringBuilder received = new StringBuilder();
		boolean serialAfterText = exchangeTwo == ContestUtils.TwoOption.SERIAL &&
			exchangeOne != ContestUtils.OneOption.SERIAL &&
			exchangeOne != ContestUtils.OneOption.BLANK && exchangeOne != ContestUtils.OneOption.RST;

		// Handle SERIAL in exchangeOne or exchangeTwo
		if (!serialAfterText && (exchangeOne == ContestUtils.OneOption.SERIAL || exchangeTwo == ContestUtils.TwoOption.SERIAL)) {
			received.append(formatSerial(qso.getSrx()));
		}

		// The received string is written whenever any exchange takes text, or when exchange one is
		// SERIAL.
		if ((exchangeOne != ContestUtils.OneOption.BLANK && exchangeOne != ContestUtils.OneOption.RST) ||
			exchangeTwo != ContestUtils.TwoOption.BLANK || exchangeThree != ContestUtils.ThreeOption.BLANK) {
			// When the received string is absent, this adds a lone separator space after the
			// serial; the trim in formatQsoLine removes it.
			String receivedText = ValidUtils.getIfPresent(qso.getSrxString()) != null ? qso.getSrxString() : "";
			if (serialAfterText) {
				String[] parts = receivedText.trim().split("\\s+", 2);
				addSpacedItem(received, parts[0]);
				addSpacedItem(received, formatSerial(qso.getSrx()));
				if (parts.length > 1) {
					addSpacedItem(received, parts[1]);
				}
			} else {
				addSpacedItem(received, receivedText);
			}
		}

		return truncate(received.toString(), EXCH_WIDTH);
	}

	/**
	 * Chooses the formatter from the option's enum type. Any other enum gives an empty string.
	 */
	private String formatExchangeItem(QSO qso, Enum<?> option, boolean sent) {
		if (option instanceof ContestUtils.OneOption) {
			return formatOneOption(qso, (ContestUtils.OneOption)option, sent);

		} else if (option instanceof ContestUtils.TwoOption) {
			return formatTwoOption(qso, (ContestUtils.TwoOption)option, sent);

		} else if (option instanceof ContestUtils.ThreeOption) {
			return formatThreeOption(qso, (ContestUtils.ThreeOption)option, sent);

		}
		return "";
	}

	/**
	 * Returns the token at index, or the whole input when there are too few tokens or the token is
	 * blank. Example: "CA" at index 1 gives "CA".
	 */
	private static String getExchangeStringValue(QSO qso, boolean sent, int index) {
		String input = sent ? qso.getStxString() : qso.getSrxString();
		String[] exchanges = null;
		if(input != null) {
			exchanges = input.split("\\s+");
		}

		// This check must come before the array is read, because exchanges is still null when the
		// input is null.
		if(ValidUtils.getIfPresent(input) == null) return "";
		// Safety check: if array length is insufficient, return the whole string
		if (exchanges.length >= index + 1 && !exchanges[index].isBlank()) {
			return exchanges[index];  // Return as string, not Integer
		}

		return input;
	}

	private String formatOneOption(QSO qso, ContestUtils.OneOption option, boolean sent) {
		String oneValue = null;
		if (!option.equals(ContestUtils.OneOption.RST) &&
			!option.equals(ContestUtils.OneOption.BLANK) &&
			!option.equals(ContestUtils.OneOption.SERIAL))
		{
			// Only the text-valued options read a token; SERIAL, RST and BLANK do not need one.
			oneValue = getExchangeStringValue(qso, sent, 0);
		}

		return switch (option) {
			case SERIAL -> {
				yield sent ? formatSerial(qso.getStx()) : formatSerial(qso.getSrx());
			}
			case GRID -> {
				yield formatGrid(oneValue);
			}
			case RST -> {
				yield ""; // RST is a Cabrillo header column, not in exchange
			}
			case BLANK -> {
				yield ""; // No exchange
			}
			case CALL -> {
				// A missing sent callsign falls back to the header callsign. A received callsign
				// has no fallback and becomes empty.
				yield sent ? 
					formatCallsign(oneValue, header.getCallsign()) : formatCallsign(oneValue, null);
			}
			case IDENTIFIER -> {
				yield formatIdentifier(oneValue);
			}
		};
	}

	private String formatTwoOption(QSO qso, ContestUtils.TwoOption option, boolean sent) {
		String twoValue = null;
		// Index 1 when exchange one takes the first text token, otherwise 0, matching the token
		// order in formatExchangeSent.
		int index = ((exchangeOne != ContestUtils.OneOption.RST &&
			exchangeOne != ContestUtils.OneOption.BLANK &&
			exchangeOne != ContestUtils.OneOption.SERIAL)) ? 1 : 0;

		if (!option.equals(ContestUtils.TwoOption.BLANK) &&
			!option.equals(ContestUtils.TwoOption.SERIAL))
		{
			twoValue = getExchangeStringValue(qso, sent, index);
		}

		return switch (option) {
			case SERIAL -> {
				yield sent ? formatSerial(qso.getStx()) : formatSerial(qso.getSrx());
			}
			case POWER -> {
				// POWER needs a whole-number token; anything else makes Integer.valueOf throw
				// NumberFormatException out of this method.
				yield formatPower(Integer.valueOf(twoValue));
			}
			case CQZ, ITUZ -> {
				yield formatZone(twoValue);
			}
			case SECTION -> {
				yield formatArrlSection(twoValue);
			}
			case STATE -> {
				yield formatState(twoValue);
			}
			case GRID -> {
				yield formatGrid(twoValue);
			}
			case AGE, CLASS, COUNTY, CHECK -> {
				yield formatFromString(twoValue);
			}
			case NAME -> {
				yield formatName(twoValue);
			}
			case BLANK -> {
				yield ""; // No exchange
			}
			case IDENTIFIER -> {
				yield formatIdentifier(twoValue);
			}
		};
	}

	private String formatThreeOption(QSO qso, ContestUtils.ThreeOption option, boolean sent) {
		String threeValue = null;
		if (!option.equals(ContestUtils.ThreeOption.BLANK)) {
			// Exchange three always reads token 2 here, unlike the variable index in
			// formatExchangeSent.
			threeValue = getExchangeStringValue(qso, sent, 2);
		}

		return switch (option) {
			case CQZ, ITUZ -> {
				yield formatZone(threeValue);
			}
			case SECTION -> {
				yield formatArrlSection(threeValue);
			}
			case STATE -> {
				yield formatState(threeValue);
			}
			case AGE, COUNTY, CHECK, PREC -> {
				yield formatFromString(threeValue);
			}
			case NAME -> {
				yield formatName(threeValue);
			}
			case POWER -> {
				yield formatPower(Integer.valueOf(threeValue));
			}
			case BLANK -> {
				yield ""; // No exchange
			}
			case IDENTIFIER -> {
				yield formatIdentifier(threeValue);
			}
		};
	}

	/**
	 * Formats a callsign to uppercase.
	 * 
	 * @param call The callsign to format
	 * @param defaultCall The default callsign if call is null or empty
	 * @return The formatted callsign
	 */
	private String formatCallsign(String call, String defaultCall) {
		if (call != null && !call.isEmpty()) {
			return call.toUpperCase();
		}
		if (defaultCall != null) {
			return defaultCall.toUpperCase();
		}
		return "";
	}
	
	/**
	 * Formats RST, defaulting to 599 if not set.
	 * 
	 * @param rst The RST report
	 * @return The formatted RST
	 */
	private String formatRst(String rst) {
		if (rst == null || rst.isEmpty()) {
			return "599";
		}
		return rst;
	}
	
	/**
	 * Formats a serial number.
	 * 
	 * @param serial The serial number
	 * @return The formatted serial number
	 */
	private String formatSerial(Integer serial) {
		// Zero is written as "0"; null and negative values leave the serial empty.
		if (serial == null || serial < 0) {
			return "";
		}
		return String.valueOf(serial);
	}
	
	/**
	 * Formats a CQ or ITU zone number as an at least 2-digit string.
	 * 
	 * @param zone The zone number
	 * @return The formatted zone, or the input unchanged if it is not an integer
	 */
	private String formatZone(String zone) {
		// Zero-pad numeric zones
		boolean isInt = ValidUtils.isInteger(zone);
		if(isInt) {
			int intZone = Integer.parseInt(zone);
			// Pads numeric zones to at least two digits: "5" becomes "05", and "28" stays "28".
			// Non-numeric zones are returned unchanged.
			return String.format("%02d", intZone);
		} 
		return zone;
	}
	
	/**
	 * Formats a US state postal abbreviation.
	 * 
	 * @param state The state abbreviation
	 * @return The formatted state (uppercase)
	 */
	private String formatState(String state) {
		if (state == null || state.isEmpty()) {
			return "";
		}
		return state.toUpperCase();
	}
	
	/**
	 * Formats an ARRL/RAC Section abbreviation.
	 * 
	 * @param section The section abbreviation
	 * @return The formatted section (uppercase)
	 */
	private String formatArrlSection(String section) {
		if (section == null || section.isEmpty()) {
			return "";
		}
		return section.toUpperCase();
	}
	
	/**
	 * Formats a grid square locator.
	 * 
	 * @param grid The grid locator
	 * @return The formatted grid locator (uppercase)
	 */
	private String formatGrid(String grid) {
		if (grid == null || grid.isEmpty()) {
			return "";
		}
		return grid.toUpperCase();
	}
	
	/**
	 * Formats power in watts.
	 * 
	 * @param power The power in watts
	 * @return The formatted power, or empty if not positive
	 */
	private String formatPower(Integer power) {
		// Zero, negative and null power values all give an empty field.
		if (power == null || power <= 0) {
			return "";
		}
		return String.valueOf(power);
	}
	
	/**
	 * Formats a name (uppercase).
	 * 
	 * @param name The name
	 * @return The formatted name (uppercase)
	 */
	private String formatName(String name) {
		if (name == null || name.isEmpty()) {
			return "";
		}
		// No length restriction
		return name.toUpperCase();
	}
	
	/**
	 * Formats an identifier (uppercase).
	 * 
	 * @param id The identifier
	 * @return The formatted identifier (uppercase)
	 */
	private String formatIdentifier(String id) {
		if (id == null || id.isEmpty()) {
			return "";
		}
		// No length restriction
		return id.toUpperCase();
	}
	
	private String formatFromString(String value) {
		if (value == null || value.isEmpty()) {
			return "";
		}
		// No length restriction
		return value.toUpperCase();
	}
	
	/**
	 * Formats transmitter ID (only for TWO/UNLIMITED classes).
	 * 
	 * @param qso The QSO
	 * @return Transmitter ID or empty string
	 */
	private String formatTransmitterId(QSO qso) {
		// Matches any transmitter category containing TWO or UNLIMITED as a substring, and always
		// returns transmitter number 0.
		if (header.getCategoryTransmitter() != null && 
			(header.getCategoryTransmitter().contains("TWO") || 
			 header.getCategoryTransmitter().contains("UNLIMITED"))) {
			// For TWO or UNLIMITED transmitter classes, use 0
			return "0";
		}
		return "";
	}
	
	/**
	 * Formats frequency from the frequency field.
	 * 
	 * @param freq The frequency string (e.g., "14.050" or "14050")
	 * @return The formatted frequency in KHz
	 */
	private String formatFrequency(String freq) {
		// Try to parse as a number, truncating to whole KHz
		try {
			// Values under 100 are taken as MHz and others as kHz. The int cast truncates to whole
			// kHz: "14.050" gives 14050, "7.0255" gives 7025, and "14050" stays 14050.
			double freqMhz = Double.parseDouble(freq);
			if (freqMhz < 100) {
				// Value appears to be in MHz, convert to KHz
				return String.valueOf((int)(freqMhz * 1000.0));
			} else {
				// Value appears to be in KHz already
				return String.valueOf((int)freqMhz);
			}
		} catch (NumberFormatException e) {
			// Return as-is if not parseable
			return freq.length() > FREQ_WIDTH ? freq.substring(0, FREQ_WIDTH) : freq;
		}
	}
	
	/**
	 * Converts band name to representative frequency in KHz.
	 * 
	 * @param band The band name (e.g., "20m", "80m")
	 * @return Representative frequency in KHz
	 */
	private String formatBandToFreq(String band) {
		// Map band names to representative frequencies in KHz
		return switch (band.toUpperCase()) {
			case "160M" -> "1800";
			case "80M" -> "3500";
			case "40M" -> "7000";
			case "30M" -> "10100";
			case "20M" -> "14000";
			case "17M" -> "18068";
			case "15M" -> "21000";
			case "12M" -> "24890";
			case "10M" -> "28000";
			case "6M" -> "50";
			case "2M" -> "144";
			case "70CM" -> "432";
			default -> band;
		};
	}
	
	/**
	 * Formats mode to Cabrillo format (2 chars, left justified).
	 * Converts to standard Cabrillo modes: CW, PH (phone), RY (RTTY), DG (digital)
	 * Returns exactly 2 characters for proper columnar alignment.
	 * 
	 * @param mode The mode
	 * @return The formatted mode (exactly 2 characters)
	 */
	private String formatMode(String mode) {
		// Two spaces keep the mode column aligned when the mode is missing.
		if (mode == null) {
			return "  ";
		}
		
		String modeUpper = mode.toUpperCase();
		return switch (modeUpper) {
			case "SSB", "USB", "LSB", "FM" -> "PH";
			case "CW" -> "CW";
			case "RTTY" -> "RY";
			case "PSK31", "PSK63", "PSK125" -> "DG";
			case "FT8", "FT4", "JT65", "JT9" -> "DG";
			case "MFSK", "OLIVIA", "CONTESTIA" -> "DG";
			// Unknown modes are cut or space-padded to exactly two characters: "C4FM" gives "C4",
			// and "X" gives "X ".
			default -> {
				// For unknown modes, use first 2 chars if available
				if (modeUpper.length() > MODE_WIDTH) {
					yield modeUpper.substring(0, MODE_WIDTH);
				} else {
					yield String.format("%-" + MODE_WIDTH + "s", modeUpper);
				}
			}
		};
	}
	
	/**
	 * Appends a field to the output if the value is not null or empty.
	 * 
	 * @param sb The StringBuilder to append to
	 * @param tag The field tag
	 * @param value The field value
	 */
	private void appendField(StringBuilder sb, String tag, String value) {
		// Whitespace-only values are skipped, but accepted values are written as given, without
		// trimming.
		if (value != null && !value.trim().isEmpty()) {
			sb.append(tag).append(": ").append(value).append("\n");
		}
	}
	
	/**
	 * Truncates a string to a maximum length.
	 * 
	 * @param str The string to truncate
	 * @param maxLength The maximum length
	 * @return The truncated string
	 */
	private String truncate(String str, int maxLength) {
		if (str == null) {
			return "";
		}
		return str.length() > maxLength ? str.substring(0, maxLength) : str;
	}
	
	/**
	 * Pads a string to the right (left-justified in field).
	 * 
	 * @param str The string to pad
	 * @param width The field width
	 * @return The padded string
	 */
	private String padLeft(String str, int width) {
		if (str == null) {
			str = "";
		}
		// Longer strings are cut to width, so the result is always exactly width characters.
		if (str.length() >= width) {
			return str.substring(0, width);
		}
		return str + repeat(' ', width - str.length());
	}
	
	/**
	 * Pads a string to the left (right-justified in field).
	 * 
	 * @param str The string to pad
	 * @param width The field width
	 * @return The padded string
	 */
	private String padRight(String str, int width) {
		if (str == null) {
			str = "";
		}
		if (str.length() >= width) {
			return str.substring(0, width);
		}
		return repeat(' ', width - str.length()) + str;
	}
	
	/**
	 * Repeats a character n times.
	 * 
	 * @param ch The character to repeat
	 * @param count The number of times to repeat
	 * @return A string of the repeated character
	 */
	private String repeat(char ch, int count) {
		// Negative counts give an empty string instead of an exception.
		return String.valueOf(ch).repeat(Math.max(0, count));
	}
	
	/**
	 * Gets the header data.
	 * 
	 * @return The Cabrillo header
	 */
	public CabrilloHeader getHeader() {
		return header;
	}
	
	/**
	 * Gets the list of QSOs.
	 * 
	 * @return The QSO list
	 */
	public List<QSO> getQsos() {
		return qsos;
	}
	
	/**
	 * Gets the first exchange option.
	 * 
	 * @return The first exchange option
	 */
	public ContestUtils.OneOption getExchangeOne() {
		return exchangeOne;
	}
	
	/**
	 * Gets the second exchange option.
	 * 
	 * @return The second exchange option
	 */
	public ContestUtils.TwoOption getExchangeTwo() {
		return exchangeTwo;
	}
	
	/**
	 * Gets the third exchange option.
	 * 
	 * @return The third exchange option
	 */
	public ContestUtils.ThreeOption getExchangeThree() {
		return exchangeThree;
	}
}
