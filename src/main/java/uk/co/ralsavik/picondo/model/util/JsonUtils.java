package uk.co.ralsavik.picondo.model.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import uk.co.ralsavik.picondo.model.err.AppException;

/* 
 * To handle large datasets while maintaining performance, this class is optimised for streaming and 
 * batch processing to minimise memory usage
 */
public class JsonUtils {
    /**
     * Shared by every method here. It omits null properties, writes java.time values as ISO
     * strings rather than numbers, writes beans with no properties as {} instead of failing, and
     * indents output.
     */
    private static final ObjectMapper DEFAULT_MAPPER = createOptimizedMapper();
    private static final ConcurrentMap<String, ObjectMapper> CUSTOM_MAPPERS = new ConcurrentHashMap<>();
    
    private static ObjectMapper createOptimizedMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.registerModule(new JavaTimeModule());
        mapper.setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL);
        mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        mapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
        mapper.enable(SerializationFeature.INDENT_OUTPUT);
        return mapper;
    }
    
    public static ObjectMapper getCustomMapper(String configName, JsonInclude.Include includeStrategy, boolean prettyPrint) {
        // The mapper is built once per configName and cached. A later call with the same name gets
        // that first mapper, whatever includeStrategy or prettyPrint it passes.
        return CUSTOM_MAPPERS.computeIfAbsent(configName, k -> {
            ObjectMapper mapper = new ObjectMapper();
            mapper.registerModule(new JavaTimeModule());
            mapper.setDefaultPropertyInclusion(includeStrategy);
            mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
            mapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
            if (prettyPrint) {
                mapper.enable(SerializationFeature.INDENT_OUTPUT);
            }
            return mapper;
        });
    }

    // Serialisation methods
    public static <T> String toJson(T object) throws Exception {
        return DEFAULT_MAPPER.writeValueAsString(object);
    }

    public static <T> String toJson(T object, ObjectMapper mapper) throws Exception {
        return mapper.writeValueAsString(object);
    }

    public static <T> String toJson(T object, JsonInclude.Include includeStrategy) throws Exception {
        String configName = "include_" + includeStrategy.name();
        // The cached mapper does not indent, unlike DEFAULT_MAPPER. Config names look like
        // "include_NON_EMPTY".
        ObjectMapper mapper = getCustomMapper(configName, includeStrategy, false);
        return mapper.writeValueAsString(object);
    }

    /**
     * Java picks this overload for List arguments. The output is the same as the generic toJson.
     */
    public static <T> String toJson(List<T> objects) throws Exception {
        return DEFAULT_MAPPER.writeValueAsString(objects);
    }

    public static <T> String toJsonStreaming(List<T> objects) throws Exception {
        return toJsonStreaming(objects, DEFAULT_MAPPER);
    }

    public static <T> String toJsonStreaming(List<T> objects, ObjectMapper mapper) throws Exception {
        StringWriter writer = new StringWriter();
        // The whole array is still held in the StringWriter. Only the per-element writes are
        // streamed.
        try (JsonGenerator generator = mapper.getFactory().createGenerator(writer)) {
            generator.writeStartArray();
            for (T object : objects) {
                mapper.writeValue(generator, object);
            }
            generator.writeEndArray();
        }
        return writer.toString();
    }

    public static <T> void writeToFile(T object, String filePath) throws Exception {
        DEFAULT_MAPPER.writeValue(new File(filePath), object);
    }

    public static <T> void writeToFile(T object, String filePath, ObjectMapper mapper) throws Exception {
        mapper.writeValue(new File(filePath), object);
    }

    public static <T> void writeToStream(T object, OutputStream outputStream) throws Exception {
        DEFAULT_MAPPER.writeValue(outputStream, object);
    }

    public static <T> byte[] toJsonBytes(T object) throws Exception {
        return DEFAULT_MAPPER.writeValueAsBytes(object);
    }

    // Deserialisation methods
    public static <T> T fromJson(String json, Class<T> clazz) throws Exception {
        return DEFAULT_MAPPER.readValue(json, clazz) ;
    }

    public static <T> T fromJson(String json, TypeReference<T> typeRef) throws Exception {
        return DEFAULT_MAPPER.readValue(json, typeRef);
    }

    public static <T> T fromJson(String json, Class<T> clazz, ObjectMapper mapper) throws Exception {
        return mapper.readValue(json, clazz);
    }

    public static <T> T fromJsonFile(String filePath, Class<T> clazz) throws Exception {
        return DEFAULT_MAPPER.readValue(new File(filePath), clazz);
    }

    /**
     * Reads the file and fails if there is any trailing content after the single
     * JSON value (e.g. a second top-level object).
     */
    static <T> T readCompleteJsonFile(File file, Class<T> type) throws IOException {
        // The other fromJsonFile methods stop after the first value and ignore anything that
        // follows it.
        return DEFAULT_MAPPER
                .readerFor(type)
                .with(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
                .readValue(file);
    }

    public static <T> T fromJsonFile(String filePath, TypeReference<T> typeRef) throws Exception {
        return DEFAULT_MAPPER.readValue(new File(filePath), typeRef);
    }

    public static <T> T fromJsonFile(String filePath, Class<T> clazz, ObjectMapper mapper) throws Exception {
        return mapper.readValue(new File(filePath), clazz);
    }

    public static <T> T fromJsonStream(InputStream inputStream, Class<T> clazz) throws Exception {
        return DEFAULT_MAPPER.readValue(inputStream, clazz);
    }

    public static <T> T fromJsonStream(InputStream inputStream, Class<T> clazz, ObjectMapper mapper) throws Exception {
        return mapper.readValue(inputStream, clazz);
    }

    public static <T> T fromJsonBytes(byte[] jsonBytes, Class<T> clazz) throws Exception {
        return DEFAULT_MAPPER.readValue(jsonBytes, clazz);
    }

    public static <T> T fromJsonBytes(byte[] jsonBytes, TypeReference<T> typeRef) throws Exception {
        return DEFAULT_MAPPER.readValue(jsonBytes, typeRef);
    }

    // Array and List methods
    public static <T> List<T> fromJsonList(String json, Class<T> elementClass) throws Exception {
        return DEFAULT_MAPPER.readValue(json, DEFAULT_MAPPER.getTypeFactory().constructCollectionType(List.class, elementClass));
    }

    public static <T> T[] fromJsonArray(String json, Class<T> elementClass) throws Exception {
        return DEFAULT_MAPPER.readValue(json, DEFAULT_MAPPER.getTypeFactory().constructArrayType(elementClass));
    }

    public static <T> List<T> fromJsonFileToList(String filePath, Class<T> elementClass) throws Exception {
        return DEFAULT_MAPPER.readValue(new File(filePath), DEFAULT_MAPPER.getTypeFactory().constructCollectionType(List.class, elementClass));
    }

    public static <T> T[] fromJsonFileToArray(String filePath, Class<T> elementClass) throws Exception {
        return DEFAULT_MAPPER.readValue(new File(filePath), DEFAULT_MAPPER.getTypeFactory().constructArrayType(elementClass));
    }

    public static <T> List<T> fromJsonStreamToList(InputStream inputStream, Class<T> elementClass) throws Exception {
        return DEFAULT_MAPPER.readValue(inputStream, DEFAULT_MAPPER.getTypeFactory().constructCollectionType(List.class, elementClass));
    }

    public static <T> T[] fromJsonStreamToArray(InputStream inputStream, Class<T> elementClass) throws Exception {
        return DEFAULT_MAPPER.readValue(inputStream, DEFAULT_MAPPER.getTypeFactory().constructArrayType(elementClass));
    }

    public static <T> List<T> fromJsonBytesToList(byte[] jsonBytes, Class<T> elementClass) throws Exception {
        return DEFAULT_MAPPER.readValue(jsonBytes, DEFAULT_MAPPER.getTypeFactory().constructCollectionType(List.class, elementClass));
    }

    public static <T> T[] fromJsonBytesToArray(byte[] jsonBytes, Class<T> elementClass) throws Exception {
        return DEFAULT_MAPPER.readValue(jsonBytes, DEFAULT_MAPPER.getTypeFactory().constructArrayType(elementClass));
    }

    // Streaming methods
    public static <T> void streamFromJsonFile(String filePath, Class<T> elementClass, StreamProcessor<T> processor) throws Exception {
        try (JsonParser parser = DEFAULT_MAPPER.getFactory().createParser(new File(filePath))) {
            // The top-level value must be an array, otherwise this throws
            // IllegalArgumentException. An empty array calls the processor zero times.
            if (parser.nextToken() != JsonToken.START_ARRAY) {
                throw new IllegalArgumentException("Expected JSON array");
            }
            
            while (parser.nextToken() != JsonToken.END_ARRAY) {
                // The parser sits on the element's first token. readValueAs consumes the whole
                // element, so the next nextToken lands on the following element or END_ARRAY.
                T object = parser.readValueAs(elementClass);
                processor.process(object);
            }
        }
    }

    public static <T> void streamFromJsonStream(InputStream inputStream, Class<T> elementClass, StreamProcessor<T> processor) throws Exception {
        try (JsonParser parser = DEFAULT_MAPPER.getFactory().createParser(inputStream)) {
            if (parser.nextToken() != JsonToken.START_ARRAY) {
                throw new IllegalArgumentException("Expected JSON array");
            }
            
            while (parser.nextToken() != JsonToken.END_ARRAY) {
                T object = parser.readValueAs(elementClass);
                processor.process(object);
            }
        }
    }

    public static <T> void streamFromJsonFileInBatches(String filePath, Class<T> elementClass, int batchSize, BatchStreamProcessor<T> processor) throws Exception {
        // A negative batchSize throws here, before the file is opened. A batchSize of 0 or 1 gives
        // one item per batch.
        List<T> batch = new ArrayList<>(batchSize);
        final int[] batchNumber = {0};
        
        streamFromJsonFile(filePath, elementClass, object -> {
            batch.add(object);
            if (batch.size() >= batchSize) {
                try {
                    // A copy is handed over because the batch is cleared straight after. Numbers
                    // start at 0. For example, 25 items with batchSize 10 give batches 0 and 1 of
                    // 10 items, then 2 of 5.
                    processor.processBatch(new ArrayList<>(batch), batchNumber[0]++);
                } catch (Exception e) {
                    // A failure in the processor surfaces as AppException, keeping the original
                    // message and cause.
                    throw new AppException(e.getMessage(), e);
                }
                batch.clear();
                // Runs after every tenth full batch, that is, once batchNumber reaches 10, 20, and
                // so on.
                if (batchNumber[0] % 10 == 0) {
                    System.gc(); // Memory management
                }
            }
        });
        
        if (!batch.isEmpty()) {
            // The final partial batch gets the live list, not a copy, and takes the next number
            // without incrementing. Exceptions here propagate unwrapped.
            processor.processBatch(batch, batchNumber[0]);
        }
    }

    public static <T> void splitJsonArrayToFiles(String inputFilePath, Class<T> elementClass, String outputFilePrefix, int itemsPerFile) throws Exception {
        final int[] fileNumber = {0};
        List<T> currentBatch = new ArrayList<>(itemsPerFile);
        
        streamFromJsonFile(inputFilePath, elementClass, object -> {
            currentBatch.add(object);
            if (currentBatch.size() >= itemsPerFile) {
                try {
                    // Files are named prefix_part_0.json, prefix_part_1.json, and so on. For
                    // example, 25 items at 10 per file give parts 0 and 1 of 10 and part 2 of 5.
                    // An empty array writes no file, and existing files with those names are
                    // overwritten.
                    String fileName = outputFilePrefix + "_part_" + (fileNumber[0]++) + ".json";
                    writeToFile(currentBatch, fileName);
                    currentBatch.clear();
                } catch (Exception e) {
                    throw new AppException(e.getMessage(), e);
                }
            }
        });
        
        if (!currentBatch.isEmpty()) {
            String fileName = outputFilePrefix + "_part_" + fileNumber[0] + ".json";
            writeToFile(currentBatch, fileName);
        }
    }
    
    @FunctionalInterface
    public interface StreamProcessor<T> {
        void process(T element) throws Exception;
    }
    
    @FunctionalInterface
    public interface BatchStreamProcessor<T> {
        void processBatch(List<T> batch, int batchNumber) throws Exception;
    }

    // Enhanced JSON methods for mixed list/array handling
    
    /**
     * Extracts a specific list from a mixed JSON object
     * @param json The JSON string containing multiple data types
     * @param listKey The key of the list to extract
     * @param elementClass The class of list elements
     * @return List of extracted elements
     * @throws Exception if parsing fails
     */
    public static <T> List<T> extractListFromMixedJson(String json, String listKey, Class<T> elementClass) throws Exception {
        // The whole document is loaded into memory, and its top level must be an object. A missing
        // key and an explicit JSON null both give an empty, mutable list.
        Map<String, Object> mixedData = DEFAULT_MAPPER.readValue(json, new TypeReference<Map<String, Object>>() {});
        Object listData = mixedData.get(listKey);
        
        if (listData == null) {
            return new ArrayList<>();
        }
        
        return DEFAULT_MAPPER.convertValue(listData, 
            DEFAULT_MAPPER.getTypeFactory().constructCollectionType(List.class, elementClass));
    }
    
    /**
     * Extracts a specific array from a mixed JSON object
     * @param json The JSON string containing multiple data types
     * @param arrayKey The key of the array to extract
     * @param elementClass The class of array elements
     * @return Array of extracted elements
     * @throws Exception if parsing fails
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] extractArrayFromMixedJson(String json, String arrayKey, Class<T> elementClass) throws Exception {
        Map<String, Object> mixedData = DEFAULT_MAPPER.readValue(json, new TypeReference<Map<String, Object>>() {});
        Object arrayData = mixedData.get(arrayKey);
        
        if (arrayData == null) {
            // Array.newInstance gives an empty array of the real element type, so the T[] cast
            // holds at runtime.
            return (T[]) Array.newInstance(elementClass, 0);
        }
        
        return DEFAULT_MAPPER.convertValue(arrayData, 
            DEFAULT_MAPPER.getTypeFactory().constructArrayType(elementClass));
    }
    
    /**
     * Extracts multiple lists from a mixed JSON object with different element types
     * @param json The JSON string containing multiple data types
     * @param listMappings Map of key to class for each list to extract
     * @return Map of key to extracted list
     * @throws Exception if parsing fails
     */
    public static Map<String, List<?>> extractMultipleListsFromMixedJson(String json, Map<String, Class<?>> listMappings) throws Exception {
        Map<String, Object> mixedData = DEFAULT_MAPPER.readValue(json, new TypeReference<Map<String, Object>>() {});
        Map<String, List<?>> result = new HashMap<>();
        
        // Every requested key appears in the result, as an empty list when absent or null. Keys in
        // the JSON that were not requested are dropped.
        for (Map.Entry<String, Class<?>> mapping : listMappings.entrySet()) {
            String key = mapping.getKey();
            Class<?> elementClass = mapping.getValue();
            Object listData = mixedData.get(key);
            
            if (listData != null) {
                List<?> parsedList = DEFAULT_MAPPER.convertValue(listData,
                    DEFAULT_MAPPER.getTypeFactory().constructCollectionType(List.class, elementClass));
                result.put(key, parsedList);
            } else {
                result.put(key, new ArrayList<>());
            }
        }
        
        return result;
    }
    
    /**
     * Extracts a list from a mixed JSON file
     * @param filePath Path to the JSON file
     * @param listKey The key of the list to extract
     * @param elementClass The class of list elements
     * @return List of extracted elements
     * @throws Exception if parsing fails
     */
    public static <T> List<T> extractListFromMixedJsonFile(String filePath, String listKey, Class<T> elementClass) throws Exception {
        // Reads the entire file into memory as UTF-8. Use streamListFromMixedJsonFile for files
        // too large for that.
        String json = new String(Files.readAllBytes(Paths.get(filePath)), StandardCharsets.UTF_8);
        return extractListFromMixedJson(json, listKey, elementClass);
    }
    
    /**
     * Streams a specific list from a large mixed JSON file
     * @param filePath Path to the JSON file
     * @param listKey The key of the list to extract
     * @param elementClass The class of list elements
     * @param processor Stream processor for each element
     * @throws Exception if parsing fails
     */
    public static <T> void streamListFromMixedJsonFile(String filePath, String listKey, Class<T> elementClass, StreamProcessor<T> processor) throws Exception {
        try (JsonParser parser = DEFAULT_MAPPER.getFactory().createParser(new File(filePath))) {
            while (parser.nextToken() != null) {
                // Matches the first field named listKey at any nesting depth, in document order,
                // not only top-level keys. If no field matches, the whole file is scanned and the
                // processor is never called, with no error.
                if (parser.currentName() != null && parser.currentName().equals(listKey)) {
                    parser.nextToken(); // Move to START_ARRAY
                    // If the matched field's value is not an array, scanning goes on from that
                    // value and may match a later field of the same name. Once an array is
                    // streamed, the loop stops and the rest of the file is never read.
                    if (parser.currentToken() == JsonToken.START_ARRAY) {
                        while (parser.nextToken() != JsonToken.END_ARRAY) {
                            T object = parser.readValueAs(elementClass);
                            processor.process(object);
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Extracts a list from a mixed JSON object and sorts it by a specified field
     * @param json The JSON string containing multiple data types
     * @param listKey The key of the list to extract
     * @param elementClass The class of list elements
     * @param sortField The field to sort by (must exist in the element class)
     * @param ascending true for ascending order, false for descending order
     * @return Sorted list of extracted elements
     * @throws Exception if parsing fails
     */
    public static <T> List<T> extractListFromMixedJsonSorted(String json, String listKey, Class<T> elementClass, String sortField, boolean ascending) throws Exception {
        List<T> list = extractListFromMixedJson(json, listKey, elementClass);
        return sortListByField(list, sortField, ascending);
    }
    
    /**
     * Extracts a list from a mixed JSON file and sorts it by a specified field
     * @param filePath Path to the JSON file
     * @param listKey The key of the list to extract
     * @param elementClass The class of list elements
     * @param sortField The field to sort by (must exist in the element class)
     * @param ascending true for ascending order, false for descending order
     * @return Sorted list of extracted elements
     * @throws Exception if parsing fails
     */
    public static <T> List<T> extractListFromMixedJsonFileSorted(String filePath, String listKey, Class<T> elementClass, String sortField, boolean ascending) throws Exception {
        List<T> list = extractListFromMixedJsonFile(filePath, listKey, elementClass);
        return sortListByField(list, sortField, ascending);
    }
    
    /**
     * Sorts a list by a specified field using reflection
     * @param list The list to sort
     * @param fieldName The field name to sort by
     * @param ascending true for ascending order, false for descending order
     * @return Sorted list
     * @throws Exception if sorting fails
     */
    private static <T> List<T> sortListByField(List<T> list, String fieldName, boolean ascending) throws Exception {
        if (list.isEmpty()) {
            return list;
        }
        
        // Get the first element to determine the class structure
        T firstItem = list.get(0);
        Method getter = null;
        
        // Try to find a getter method for the field
        String getterName = "get" + Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
        try {
            // Only a public no-argument "get" getter is tried, looked up on the runtime class of
            // the first element. An empty fieldName throws StringIndexOutOfBoundsException here.
            getter = firstItem.getClass().getMethod(getterName);
        } catch (NoSuchMethodException e) {
            // Try field access directly if no getter exists
            try {
                // Fallback to a field declared directly on that class. Fields inherited from
                // superclasses are not found.
                Field field = firstItem.getClass().getDeclaredField(fieldName);
                field.setAccessible(true);
                // We'll use field access in the comparator
            } catch (NoSuchFieldException ex) {
                throw new IllegalArgumentException("Field '" + fieldName + "' not found in class " + firstItem.getClass().getSimpleName());
            }
        }
        
        final Method finalGetter = getter;
        // The field is looked up again here. Only this instance is used by the comparator.
        final Field finalField = (getter == null) ? firstItem.getClass().getDeclaredField(fieldName) : null;
        if (finalField != null) finalField.setAccessible(true);
        
        // Create a comparator using reflection
        Comparator<T> comparator = (a, b) -> {
            try {
                Comparable valueA, valueB;
                
                if (finalGetter != null) {
                    valueA = (Comparable) finalGetter.invoke(a);
                    valueB = (Comparable) finalGetter.invoke(b);
                } else {
                    valueA = (Comparable) finalField.get(a);
                    valueB = (Comparable) finalField.get(b);
                }
                
                // Handle null values
                if (valueA == null && valueB == null) return 0;
                // Nulls sort first when ascending and last when descending. For example, ids [3,
                // null, 1] ascending give [null, 1, 3], and descending give [3, 1, null].
                if (valueA == null) return ascending ? -1 : 1;
                if (valueB == null) return ascending ? 1 : -1;
                
                // Compare the values
                return ascending ? valueA.compareTo(valueB) : valueB.compareTo(valueA);
                
            } catch (Exception e) {
                // Values must be Comparable with each other. An element of another class or a
                // non-Comparable value fails during the sort and surfaces as AppException.
                throw new AppException("Error comparing field '" + fieldName + "'", e);
            }
        };
        
        // Sort the list using the comparator
        list.sort(comparator);
        // Sorts in place and returns the same list instance, so callers see their list reordered.
        return list;
    }
    
    /**
     * Convenience method to extract and sort by ID field in descending order
     * @param filePath Path to the JSON file
     * @param listKey The key of the list to extract
     * @param elementClass The class of list elements (must have an 'id' field)
     * @return List sorted by ID in descending order
     * @throws Exception if parsing fails
     */
    public static <T> List<T> extractListFromMixedJsonFileByIdDesc(String filePath, String listKey, Class<T> elementClass) throws Exception {
        return extractListFromMixedJsonFileSorted(filePath, listKey, elementClass, "id", false);
    }
    
    /**
     * Convenience method to extract and sort by ID field in ascending order
     * @param filePath Path to the JSON file
     * @param listKey The key of the list to extract
     * @param elementClass The class of list elements (must have an 'id' field)
     * @return List sorted by ID in ascending order
     * @throws Exception if parsing fails
     */
    public static <T> List<T> extractListFromMixedJsonFileByIdAsc(String filePath, String listKey, Class<T> elementClass) throws Exception {
        return extractListFromMixedJsonFileSorted(filePath, listKey, elementClass, "id", true);
    }

    // Utility Classes
    public static class MixedDataBuilder {
        /**
         * A HashMap, so key order in the output is not the order of the add calls. Adding the same
         * key again replaces the earlier value.
         */
        private final Map<String, Object> data = new HashMap<>();
        
        public <T> MixedDataBuilder addList(String key, List<T> list) {
            // Stores the caller's list itself. Changes made to it before serialisation show up in
            // the output.
            data.put(key, list);
            return this;
        }
        
        public <T> MixedDataBuilder addListSorted(String key, List<T> list, String sortField, boolean ascending) throws Exception {
            // Create a copy of the list to avoid modifying the original
            List<T> sortedList = new ArrayList<>(list);
            sortedList = JsonUtils.sortListByField(sortedList, sortField, ascending);
            data.put(key, sortedList);
            return this;
        }
        
        public <T> MixedDataBuilder addListSortedByIdAsc(String key, List<T> list) throws Exception {
            return addListSorted(key, list, "id", true);
        }
        
        public <T> MixedDataBuilder addListSortedByIdDesc(String key, List<T> list) throws Exception {
            return addListSorted(key, list, "id", false);
        }
        
        public <T> MixedDataBuilder addArray(String key, T[] array) {
            data.put(key, array);
            return this;
        }
        
        public <T> MixedDataBuilder addObject(String key, T object) {
            data.put(key, object);
            return this;
        }
        
        public MixedDataBuilder addMetadata(String description, String version) {
            Map<String, String> metadata = new HashMap<>();
            metadata.put("description", description);
            metadata.put("version", version);
            // The timestamp is the UTC wall-clock time without an offset suffix. It replaces any
            // entry already stored under "metadata".
            metadata.put("createdAt", LocalDateTime.now(ZoneOffset.UTC).toString());
            data.put("metadata", metadata);
            return this;
        }
        
        public String toJson() throws Exception {
            return JsonUtils.toJson(data);
        }
        
        public void writeToFile(String filePath) throws Exception {
            JsonUtils.writeToFile(data, filePath);
        }
        
        public void writeToFileStreaming(String filePath) throws Exception {
            // Resources close in reverse order, so the generator flushes into the writer before
            // the writer closes. FileWriter uses the JVM default charset, whereas writeToFile goes
            // through Jackson's file output.
            try (FileWriter fileWriter = new FileWriter(filePath);
                 JsonGenerator generator = DEFAULT_MAPPER.getFactory().createGenerator(fileWriter)) {
                generator.writeStartObject();
                for (Map.Entry<String, Object> entry : data.entrySet()) {
                    generator.writeFieldName(entry.getKey());
                    DEFAULT_MAPPER.writeValue(generator, entry.getValue());
                }
                generator.writeEndObject();
            }
        }
        
        public String toJsonStreaming() throws Exception {
            StringWriter writer = new StringWriter();
            try (JsonGenerator generator = DEFAULT_MAPPER.getFactory().createGenerator(writer)) {
                generator.writeStartObject();
                for (Map.Entry<String, Object> entry : data.entrySet()) {
                    generator.writeFieldName(entry.getKey());
                    DEFAULT_MAPPER.writeValue(generator, entry.getValue());
                }
                generator.writeEndObject();
            }
            return writer.toString();
        }
        
        public Map<String, Object> build() {
            // A shallow copy. Lists and objects inside are shared with the builder.
            return new HashMap<>(data);
        }
    }
    
    public static MixedDataBuilder mixedData() {
        return new MixedDataBuilder();
    }

    /*
 * Cannot handle JSON Schema validation
 */

public static <T> ValidationResult<T> validateAndParse(String json, Class<T> clazz) {
    try {
        T result = fromJson(json, clazz);
        // If the JSON is the literal null, this reports valid with a null result, and
        // getResultOrThrow then returns null.
        return new ValidationResult<>(result, true, null);
    } catch (Exception e) {
        // Parse failures never throw from here. The exception's message, which may be null, is
        // kept instead.
        return new ValidationResult<>(null, false, e.getMessage());
    }
}

public static <T, R> List<R> transformFromJsonList(String json, Class<T> elementClass, 
                                                    Function<T, R> transformer) throws Exception {
    List<T> objects = fromJsonList(json, elementClass);
    return objects.stream().map(transformer).collect(Collectors.toList());
}

public static <T> List<T> filterFromJsonList(String json, Class<T> elementClass, 
                                               Predicate<T> filter) throws Exception {
    List<T> objects = fromJsonList(json, elementClass);
    return objects.stream().filter(filter).collect(Collectors.toList());
}


public static class ValidationResult<T> {
    private final T result;
    private final boolean valid;
    private final String errorMessage;

    public ValidationResult(T result, boolean valid, String errorMessage) {
        this.result = result;
        this.valid = valid;
        this.errorMessage = errorMessage;
    }

    public T getResult() { return result; }
    public boolean isValid() { return valid; }
    public String getErrorMessage() { return errorMessage; }
    
    public T getResultOrThrow() throws IllegalStateException {
        if (!valid) {
            throw new IllegalStateException("Invalid JSON: " + errorMessage);
        }
        return result;
    }
}

    // Utility methods
    @FunctionalInterface
    public interface BatchProcessor<T> {
        /**
         * Same shape as BatchStreamProcessor, but this one is the type used by processBatches.
         */
        void process(List<T> batch, int batchIndex) throws Exception;
    }

    public static ObjectMapper getDefaultMapper() {
        // This is the shared instance. Reconfiguring it changes the output of every method in this
        // class.
        return DEFAULT_MAPPER;
    }

    public static ObjectMapper createCustomMapper() {
        // Each call returns a new mapper with the default settings. Changing it does not affect
        // DEFAULT_MAPPER.
        return createOptimizedMapper();
    }

    public static boolean isValidJson(String json) {
        try {
            // Any exception, including one caused by null input, gives false rather than
            // propagating.
            DEFAULT_MAPPER.readTree(json);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static String prettyPrint(String json) throws Exception {
        // Reparses into plain maps and lists, so the output formatting does not depend on the
        // input's layout.
        Object obj = DEFAULT_MAPPER.readValue(json, Object.class);
        return DEFAULT_MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(obj);
    }

    public static <T> void processBatches(List<T> allObjects, int batchSize, BatchProcessor<T> processor) throws Exception {
    // batchSize must be positive. With 0 the division below throws ArithmeticException, and a
    // negative size makes subList throw. An empty list calls the processor zero times.
    for (int i = 0; i < allObjects.size(); i += batchSize) {
        int end = Math.min(i + batchSize, allObjects.size());
        List<T> batch = allObjects.subList(i, end);
        // Each batch is a subList view backed by allObjects, not a copy. Batch indices count from
        // 0; for example, 25 items with batchSize 10 give 0, 1, 2 with sizes 10, 10, 5.
        processor.process(batch, i / batchSize);
        
        // Runs after every full batch except the first.
        if (batch.size() == batchSize && i > 0) {
            System.gc();
        }
    }
}

}
