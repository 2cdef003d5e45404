package com.vmware.endusercatalog.api;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonStreamContext;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.KeyDeserializer;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.cfg.HandlerInstantiator;
import com.fasterxml.jackson.databind.cfg.MapperConfig;
import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.jsontype.TypeIdResolver;
import com.fasterxml.jackson.databind.jsontype.TypeResolverBuilder;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.NoSuchMessageException;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.hateoas.Link;
import org.springframework.hateoas.Links;
import org.springframework.hateoas.RelProvider;
import org.springframework.hateoas.hal.CurieProvider;
import org.springframework.hateoas.hal.Jackson2HalModule;

/**
 * Creates the Jackson handlers of the HAL object mapper. It plays the part of spring-hateoas's
 * Jackson2HalModule.HalHandlerInstantiator and hands every handler to it, except the "_links"
 * serializer that HalLinkListMixin names: that one is built here, because it also needs the
 * {@link HalMultipleLinkRels}.
 */
public class HalHandlerInstantiator extends HandlerInstantiator {

    private final Jackson2HalModule.HalHandlerInstantiator delegate;

    private final HalLinkListSerializer linkListSerializer;

    /**
     * The curie provider may be null, and then no rel is prefixed and no "curies" are written.
     */
    public HalHandlerInstantiator(RelProvider relProvider, CurieProvider curieProvider,
            MessageSourceAccessor messageSourceAccessor, HalMultipleLinkRels multipleLinkRels) {
        this.delegate = new Jackson2HalModule.HalHandlerInstantiator(relProvider, curieProvider,
                messageSourceAccessor);
        this.linkListSerializer = new HalLinkListSerializer(curieProvider, messageSourceAccessor,
                multipleLinkRels);
    }

    @Override
    public JsonSerializer<?> serializerInstance(SerializationConfig config, Annotated annotated,
            Class<?> serClass) {
        if (HalLinkListSerializer.class.equals(serClass)) {
            return linkListSerializer;
        }
        return delegate.serializerInstance(config, annotated, serClass);
    }

    @Override
    public JsonDeserializer<?> deserializerInstance(DeserializationConfig config, Annotated annotated,
            Class<?> deserClass) {
        return delegate.deserializerInstance(config, annotated, deserClass);
    }

    @Override
    public KeyDeserializer keyDeserializerInstance(DeserializationConfig config, Annotated annotated,
            Class<?> keyDeserClass) {
        return delegate.keyDeserializerInstance(config, annotated, keyDeserClass);
    }

    @Override
    public TypeResolverBuilder<?> typeResolverBuilderInstance(MapperConfig<?> config, Annotated annotated,
            Class<?> builderClass) {
        return delegate.typeResolverBuilderInstance(config, annotated, builderClass);
    }

    @Override
    public TypeIdResolver typeIdResolverInstance(MapperConfig<?> config, Annotated annotated,
            Class<?> resolverClass) {
        return delegate.typeIdResolverInstance(config, annotated, resolverClass);
    }

    /**
     * Writes a resource's links as the HAL "_links" object, keyed by rel, the way spring-hateoas's
     * HalLinkListSerializer does: one link of a rel is written as an object and several as an
     * array, except that a rel in {@link HalMultipleLinkRels} is always an array. For example two
     * "screenshots" links and a "self" link give
     * {"self":{"href":"a"},"screenshots":[{"href":"b"},{"href":"c"}]}. As there, a link's title
     * may come from the message "_links.{rel}.title", and with a curie provider the rels are
     * prefixed and "curies" are added.
     */
    public static class HalLinkListSerializer extends StdSerializer<List<Link>> {

        private static final String RELATION_MESSAGE_TEMPLATE = "_links.%s.title";

        /**
         * Equal to the marker link that spring-hateoas's embedded serializer adds to a resource
         * when its embedded rels are curied. It only asks for "curies" and is not written itself.
         */
        private static final Link CURIES_REQUIRED_MARKER = new Link("__rel__", "\u00af\\_(\u30c4)_/\u00af");

        private final CurieProvider curieProvider;
        private final MessageSourceAccessor messageSourceAccessor;
        private final HalMultipleLinkRels multipleLinkRels;

        HalLinkListSerializer(CurieProvider curieProvider, MessageSourceAccessor messageSourceAccessor,
                HalMultipleLinkRels multipleLinkRels) {
            super(List.class, false);
            this.curieProvider = curieProvider;
            this.messageSourceAccessor = messageSourceAccessor;
            this.multipleLinkRels = multipleLinkRels;
        }

        @Override
        public boolean isEmpty(SerializerProvider provider, List<Link> links) {
            return links == null || links.isEmpty();
        }

        @Override
        public void serialize(List<Link> links, JsonGenerator generator, SerializerProvider provider)
                throws IOException {
            // As in spring-hateoas, curies are written for the top-level resource only. This is
            // read before "_links" itself is opened.
            boolean topLevel = isTopLevel(generator);
            // Insertion order keeps the rels in the order their first links were added.
            Map<String, List<Link>> linksByRel = new LinkedHashMap<>();
            List<Link> writtenLinks = new ArrayList<>();
            boolean curiesRequired = false;
            for (Link link : links) {
                if (CURIES_REQUIRED_MARKER.equals(link)) {
                    curiesRequired = true;
                    continue;
                }
                String rel = curieProvider == null ? link.getRel() : curieProvider.getNamespacedRelFrom(link);
                curiesRequired |= !link.getRel().equals(rel);
                linksByRel.computeIfAbsent(rel, key -> new ArrayList<>()).add(link);
                writtenLinks.add(link);
            }

            generator.writeStartObject();
            for (Map.Entry<String, List<Link>> entry : linksByRel.entrySet()) {
                List<Link> relLinks = entry.getValue();
                generator.writeFieldName(entry.getKey());
                if (relLinks.size() == 1 && !multipleLinkRels.contains(relLinks.get(0).getRel())) {
                    writeLink(relLinks.get(0), generator);
                } else {
                    generator.writeStartArray();
                    for (Link link : relLinks) {
                        writeLink(link, generator);
                    }
                    generator.writeEndArray();
                }
            }
            if (curiesRequired && curieProvider != null && topLevel) {
                // Written as Jackson writes the provider's curie objects. Only reached with a
                // CurieProvider bean, which the project does not define.
                generator.writeFieldName("curies");
                provider.defaultSerializeValue(curieProvider.getCurieInformation(new Links(writtenLinks)),
                        generator);
            }
            generator.writeEndObject();
        }

        /**
         * Writes the HAL attributes of one link; its rel is the key it is written under, and
         * attributes without a value are left out.
         */
        private void writeLink(Link link, JsonGenerator generator) throws IOException {
            String title = getTitle(link.getRel());
            generator.writeStartObject();
            generator.writeStringField("href", link.getHref());
            writeIfPresent("hreflang", link.getHreflang(), generator);
            writeIfPresent("title", title == null ? link.getTitle() : title, generator);
            writeIfPresent("type", link.getType(), generator);
            writeIfPresent("deprecation", link.getDeprecation(), generator);
            if (link.isTemplated()) {
                generator.writeBooleanField("templated", true);
            }
            generator.writeEndObject();
        }

        private static void writeIfPresent(String name, String value, JsonGenerator generator)
                throws IOException {
            if (value != null) {
                generator.writeStringField(name, value);
            }
        }

        /**
         * Looks up the title message "_links.{rel}.title", and for a curied rel then the one of
         * its local part. Returns null when neither message exists.
         */
        private String getTitle(String rel) {
            String title = getMessage(rel);
            if (title == null && rel.contains(":")) {
                title = getMessage(rel.substring(rel.indexOf(':') + 1));
            }
            return title;
        }

        private String getMessage(String rel) {
            try {
                return messageSourceAccessor.getMessage(String.format(RELATION_MESSAGE_TEMPLATE, rel));
            } catch (NoSuchMessageException ex) {
                return null;
            }
        }

        private static boolean isTopLevel(JsonGenerator generator) {
            JsonStreamContext parent = generator.getOutputContext().getParent();
            return parent == null || parent.inRoot();
        }
    }
}
