/*
 * Reads and writes JSON through one static ObjectMapper shared by every method, so changing its
 * configuration changes them all. Readers take strings, byte arrays or classpath files. Generic
 * list and map targets are built from TYPE_FACTORY. Checked IOException is wrapped in
 * SerializerException.
 */
package com.vmware.endusercatalog.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.type.TypeFactory;

/**
 * JSON reading and writing on one shared mapper. Every failure is reported as the unchecked
 * {@link SerializerException}.
 */
public final class JsonUtils {

    /**
     * findAndRegisterModules adds the Jackson modules found on the classpath. Unknown properties
     * are ignored, so JSON with extra fields, such as tenant documents, still reads into the
     * target class.
     */
    public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper().findAndRegisterModules()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Builds parameterized types like List<Foo> or Map<String, Foo>, which a plain Class argument
     * cannot express.
     */
    public static final TypeFactory TYPE_FACTORY = OBJECT_MAPPER.getTypeFactory();

    private JsonUtils() {
    }

    public static <T> T convertFromJson(String json, Class<T> type) {
        try {
            return OBJECT_MAPPER.readValue(json, type);
        } catch (IOException e) {
            throw new SerializerException(e);
        }
    }

    public static <T> T convertFromJsonBytes(byte[] json, Class<T> type) {
        try {
            return OBJECT_MAPPER.readValue(json, type);
        } catch (IOException e) {
            throw new SerializerException(e);
        }
    }

    /** Reads a JSON file from the classpath. */
    public static <T> T convertFromJsonFile(String classpathName, Class<T> type) {
        // try-with-resources closes the stream on success and on failure; a missing resource
        // arrives here as the IOException from openClasspathFile.
        try (InputStream in = openClasspathFile(classpathName)) {
            return OBJECT_MAPPER.readValue(in, type);
        } catch (IOException e) {
            throw new SerializerException(e);
        }
    }

    /** Reads a JSON file from the classpath as a tree. */
    public static JsonNode createJsonNode(String classpathName) {
        try (InputStream in = openClasspathFile(classpathName)) {
            return OBJECT_MAPPER.readTree(in);
        } catch (IOException e) {
            throw new SerializerException(e);
        }
    }

    @SuppressWarnings("rawtypes")
    public static <E> List<E> convertFromJsonToList(String json, Class<? extends Collection> collectionType, Class<E> elementType) {
        try {
            // For example, ArrayList.class with Foo.class reads "[{...},{...}]" into an ArrayList
            // of Foo.
            return OBJECT_MAPPER.readValue(json, TYPE_FACTORY.constructCollectionType(collectionType, elementType));
        } catch (IOException e) {
            throw new SerializerException(e);
        }
    }

    public static <K, V> Map<K, V> convertToMap(byte[] json, Class<K> keyType, Class<V> valueType) {
        try {
            return OBJECT_MAPPER.readValue(json, TYPE_FACTORY.constructMapType(Map.class, keyType, valueType));
        } catch (IOException e) {
            throw new SerializerException(e);
        }
    }

    public static <K, V> Map<K, V> convertJsonNodeToMap(JsonNode jsonNode, Class<K> keyType, Class<V> valueType) {
        // Converts an already parsed tree, so no IOException can arise and nothing is wrapped
        // here.
        return OBJECT_MAPPER.convertValue(jsonNode, TYPE_FACTORY.constructMapType(Map.class, keyType, valueType));
    }

    public static String convertToJson(Object object) {
        try {
            return OBJECT_MAPPER.writeValueAsString(object);
        } catch (IOException e) {
            throw new SerializerException(e);
        }
    }

    public static byte[] convertToJsonAsBytes(Object object) {
        try {
            return OBJECT_MAPPER.writeValueAsBytes(object);
        } catch (IOException e) {
            throw new SerializerException(e);
        }
    }

    public static ArrayNode convertToArrayNode(List<?> list) {
        return OBJECT_MAPPER.valueToTree(list);
    }

    /** The attribute's text, or null when the node lacks it. */
    public static String getAttributeValueAsString(JsonNode jsonNode, String attribute) {
        JsonNode value = jsonNode == null ? null : jsonNode.get(attribute);
        // A null node, a missing attribute and a JSON null all give null; other values give their
        // text, so {"n":5} gives "5".
        return value == null || value.isNull() ? null : value.asText();
    }

    /** The UTF-8 bytes of a JSON text, as a request body. */
    public static ByteArrayOutputStream getJsonAsStream(String json) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        // ByteArrayOutputStream.write with an offset and length does not throw IOException, so no
        // wrapping is needed.
        stream.write(bytes, 0, bytes.length);
        return stream;
    }

    private static InputStream openClasspathFile(String classpathName) throws IOException {
        // ClassLoader lookup resolves names from the classpath root, so names are given without a
        // leading slash.
        InputStream in = JsonUtils.class.getClassLoader().getResourceAsStream(classpathName);
        if (in == null) {
            // getResourceAsStream returns null for a missing resource; turning that into
            // IOException lets callers report it as SerializerException like any read failure.
            throw new IOException("Classpath resource not found: " + classpathName);
        }
        return in;
    }
}
