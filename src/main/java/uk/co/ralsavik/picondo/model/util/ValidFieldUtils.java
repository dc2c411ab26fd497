package uk.co.ralsavik.picondo.model.util;

@SuppressWarnings("LoggingSimilarMessage")
public class ValidFieldUtils {

    /**
     * Field identification enumeration.
     */
    public enum Field{
        RST,
        SERIAL,
        GRID,
        CALL,
        POWER,
        AGE,
        ANM,
        CQZ,
        ITUZ,
        SECTION,
        STATE,
        NAME,
        CLASS,
        COUNTY,
        CHECK,
        PREC,
        IDENTIFIER
    }

    /**
     * Validation factory method.
     * @param name Field name.
     * @param value Field string value.
     * @return True, if valid, false otherwise.
     */
    public static boolean isValidByName(String name, String value) {
        // A missing name or a blank value counts as valid, so optional fields left empty never
        // block entry; only supplied values are format-checked.
        if (name == null || name.isBlank() || value == null || value.isBlank()) {
            return true;
        }else{
            return switch (name) {
                case "RST" -> isValidRST(value);
                case "SERIAL" -> isValidSerialNumber(value);
                // The pattern-based checks accept upper case only, so these values are upper-cased
                // first; numeric fields are passed through unchanged.
                case "GRID" -> isValidGridsquare(value.toUpperCase());
                case "CALL" -> isValidCallsign(value.toUpperCase());
                case "POWER" -> isValidPower(value);
                case "AGE" -> isValidAge(value);
                case "ANM" -> isValidAlphanumeric(value);
                case "CQZ" -> isValidCQZone(value);
                case "ITUZ" -> isValidITUZone(value);
                case "SECTION" -> isValidArrlSection(value.toUpperCase());
                case "STATE" -> isValidStateProvince(value.toUpperCase());
                case "NAME" -> isValidName(value.toUpperCase());
                case "CLASS" -> isValidClass(value.toUpperCase());
                case "COUNTY" -> isValidCounty(value.toUpperCase());
                case "CHECK" -> isValidCheck(value);
                case "PREC" -> isValidPrecedence(value.toUpperCase());
                case "IDENTIFIER" -> isValidIdentifier(value.toUpperCase());
                // Unrecognised field names always pass, so a new Field constant with no case here
                // is never rejected.
                default -> true;
            };
        }
    }

    /**
     * Validate RST field.
     * @param value Incoming value.
     * @return True, if valid, false otherwise.
     */
    public static boolean isValidRST(String value) {
        return ValidUtils.isValidRST(value);
    }

    /**
     * Validate Serial Number.
     * @param value Incoming value.
     * @return True, if valid, false otherwise.
     */
    public static boolean isValidSerialNumber(String value) {
        // Integer.parseInt accepts leading zeros and a leading '+', so "007" and "+5" pass; values
        // beyond int range fail to parse and are rejected.
        return ValidUtils.isInteger(value) && Integer.parseInt(value) > 0;
    }

    /**
     * Validate GridSquare.
     * @param gs grid-square string e.g. IO90
     * @return True, if valid, false otherwise.
     */
    public static boolean isValidGridsquare(String gs) {
        return ValidUtils.isValidGridsquare(gs);
    }

    /**
     * Validate Callsign.
     * @param value Incoming value.
     * @return True, if valid, false otherwise.
     */
    public static boolean isValidCallsign(String value) {
        return CallsignValidator.isValidCallsign(value);
    }

    /**
     * Validation class for callsigns.
     */
    public class CallsignValidator {
        /**
         * The whole string is 3 to 15 characters including slashes, with at least one letter, and
         * has one to three non-empty upper-case segments separated by '/', e.g. "G4ABC/P".
         */
        private static final String STRUCTURE_PATTERN =
                "^(?=.{3,15}$)(?=.*[A-Z])[A-Z0-9]+(?:/[A-Z0-9]+){0,2}$";

        /**
         * Callsign validation.
         * @param callsign Callsign.
         * @return True, if valid, false otherwise.
         */
        public static boolean isValidCallsign(String callsign) {
            // Text from the first ';' onward is dropped before any check, so "G4ABC;59" is
            // validated as "G4ABC".
            if(callsign != null && callsign.contains(";")) {
                callsign = callsign.split(";", 2)[0];
            }
            if (callsign == null || !callsign.matches(STRUCTURE_PATTERN)) {
                return false;
            }
            // The pattern allows at most two slashes and no empty segment, so parts always has 1
            // to 3 entries.
            String[] parts = callsign.split("/");
            return switch (parts.length) {
                case 1 -> parts[0].length() >= 3 && containsDigit(parts[0]);
                case 2 -> validateTwoParts(parts);
                case 3 -> validateThreeParts(parts);
                default -> false;
            };
        }
        /**
         * In a two-segment form such as "F/G4ABC" or "G4ABC/P", it is enough that either side is
         * at least 3 characters long with a digit.
         */
        private static boolean validateTwoParts(String[] parts) {
            String part0 = parts[0];
            String part1 = parts[1];
            boolean valid0 = part0.length() >= 3 && containsDigit(part0);
            boolean valid1 = part1.length() >= 3 && containsDigit(part1);
            return valid0 || valid1;
        }

        /**
         * In a three-segment form such as "F/G4ABC/P", only the middle segment must look like a
         * callsign; the outer two are only held to the structure pattern.
         */
        private static boolean validateThreeParts(String[] parts) {
            String call = parts[1];
            return call.length() >= 3 && containsDigit(call);
        }

        private static boolean containsDigit(String s) {
            return s.chars().anyMatch(Character::isDigit);
        }

        /**
         * Callsign with detailed validation per part.
         * @param callsign Callsign.
         * @return CallsignValidationResult.
         */
        public static CallsignValidationResult validateWithDetails(String callsign) {
            if (callsign == null || !callsign.matches(STRUCTURE_PATTERN)) {
                return new CallsignValidationResult(false, "Invalid structure");
            }
            String[] parts = callsign.split("/");
            return switch (parts.length) {
                case 1 -> validateSingle(parts[0]);
                case 2 -> validateDouble(parts);
                case 3 -> validateTriple(parts);
                default -> new CallsignValidationResult(false, "Invalid format");
            };
        }
        private static CallsignValidationResult validateSingle(String call) {
            if (call.length() < 3) {
                return new CallsignValidationResult(false,
                        "Callsign too short (minimum 3 characters)");
            }
            if (!containsDigit(call)) {
                return new CallsignValidationResult(false,
                        "Callsign must contain at least one digit");
            }
            return new CallsignValidationResult(true, null);
        }

        private static CallsignValidationResult validateDouble(String[] parts) {
            String part0 = parts[0];
            String part1 = parts[1];
            boolean valid0 = part0.length() >= 3 && containsDigit(part0);
            boolean valid1 = part1.length() >= 3 && containsDigit(part1);
            if (!valid0 && !valid1) {
                return new CallsignValidationResult(false,
                        "Neither segment is a valid callsign (minimum 3 characters with digit)");
            }
            return new CallsignValidationResult(true, null);
        }

        private static CallsignValidationResult validateTriple(String[] parts) {
            String call = parts[1];
            if (call.length() < 3) {
                return new CallsignValidationResult(false,
                        String.format("Callsign '%s' too short (minimum 3 characters)", call));
            }
            if (!containsDigit(call)) {
                return new CallsignValidationResult(false,
                        String.format("Callsign '%s' must contain at least one digit", call));
            }
            return new CallsignValidationResult(true, null);
        }

        /**
         * errorMessage is null whenever valid is true.
         */
        public record CallsignValidationResult(boolean valid, String errorMessage) {
        }
    }

    /**
     * Validate Power (Watts).
     * @param value Incoming value.
     * @return True, if valid, false otherwise.
     */
    public static boolean isValidPower(String value) {
        // The bound is strictly positive, so "0" watts is rejected.
        return ValidUtils.isInteger(value) && Integer.parseInt(value) > 0;
    }

    /**
     * Validate Age - only 5-105 years old.
     * @param value Incoming age value.
     * @return determined validity boolean.
     */
    public static boolean isValidAge(String value) {
        // Both bounds are exclusive, so the accepted range is 5 to 105 inclusive.
        return ValidUtils.isInteger(value)
                && Integer.parseInt(value) > 4
                && Integer.parseInt(value) < 106;
    }

    /**
     * Validate alph-numeric value.
     * @param value Incoming string value.
     * @return Determined validity boolean.
     */
    public static boolean isValidAlphanumeric(String value) {
        return value.matches("^[A-Z0-9]+$");
    }

    /**
     * Validate CQ Zone.
     * @param value Incoming CQ Zone number.
     * @return Determined validity boolean.
     */
    public static boolean isValidCQZone(String value) {
        // Accepts 1 to 40 with no leading zero, so "05" and "0" fail.
        return value.matches("^([1-9]|[1-3][0-9]|40)$");
    }

    /**
     * Validate ITU Zone.
     * @param value Incoming ITU Zone number.
     * @return Determined validity boolean.
     */
    public static boolean isValidITUZone(String value) {
        // Accepts 1 to 90 with no leading zero.
        return value.matches("^([1-9]|[1-8][0-9]|90)$");
    }

    /**
     * Validate ARRL Section code.
     * @param value Incoming ARRL Section code.
     * @return Determined validity boolean.
     */
    public static boolean isValidArrlSection(String value) {
        return value.matches("^[A-Z]{2,3}$");
    }

    /**
     * Validate State code.
     * @param value Incoming State code.
     * @return Determined validity boolean.
     */
    public static boolean isValidStateProvince(String value) {
        return value.matches("^[A-Z]{2,3}$");
    }

    /**
     * Validate name, letters only.
     * @param value Incoming name.
     * @return Determined validity boolean.
     */
    public static boolean isValidName(String value) {
        return value.matches("^[A-Z]{1,30}$");
    }

    /**
     * Validate ARRL license class.
     * @param value Incoming code.
     * @return Determined validity boolean.
     */
    public static boolean isValidClass(String value) {
        return value.matches("^[A-Z0-9]{1,4}$");
    }

    /**
     * Validate County code.
     * @param value Incoming County code.
     * @return Determined validity boolean.
     */
    public static boolean isValidCounty(String value) {
            return value.matches("^[A-Z]{2,20}$");
    }

    /**
     * Validate User 'check' field.
     * @param value incoming check string.
     * @return Determined validity boolean.
     */
    public static boolean isValidCheck(String value) {
        // This must be exactly two digits, so "05" passes and "5" fails.
        return value.matches("^[0-9]{2}$");
    }

    /**
     * Validate User Precedence ARRL codes.
     * @param value Incoming precedence code char.
     * @return Determined validity boolean.
     */
    public static boolean isValidPrecedence(String value) {
        // This must be a single upper-case letter.
        return value.matches("^[A-Z]$");
    }

    /**
     * Validate 'IDENTIFIER' field.
     * @param value Incoming identifier string.
     * @return Determined validity boolean.
     */
    public static boolean isValidIdentifier(String value) {
        return value.matches("^[A-Z0-9]{1,20}$");
    }
}
