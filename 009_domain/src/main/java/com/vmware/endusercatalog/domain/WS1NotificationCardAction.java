/*
 * Models one action on a notification card, built either by Jackson from a JSON tree or field by
 * field through the nested Builder. The JSON constructor reads snake_case keys and leaves any
 * absent key at its Java default. It hands nested objects to WS1NotificationLink and
 * WS1NotificationCardActionUserInput, which apply their own checks. On output, the getters'
 * @JsonProperty names restore the snake_case keys, and the class-level NON_EMPTY rule drops null
 * and empty values. Both construction paths pass the id through WS1NotificationCard.checkIdPattern
 * before storing it.
 */
package com.vmware.endusercatalog.domain;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.vmware.endusercatalog.utils.JsonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class WS1NotificationCardAction implements Serializable {
    private static final long serialVersionUID = -490534418233424952L;

    private String id;
    private String actionKey;
    private String label;
    private WS1NotificationCardActionType type;
    private WS1NotificationLink url;
    private List<WS1NotificationCardActionUserInput> userInput;
    /**
     * Holds whatever JsonUtils.convertFromJson yields for Object.class, not a JsonNode, so it
     * carries no tie to the parsed tree.
     */
    private Object request;
    private boolean primary;

    private String completedLabel;
    private String mutuallyExclusiveSetId;
    private boolean allowRepeated;
    private boolean removeCardOnCompletion;

    /**
     * A null root or a JSON null returns at once, leaving every field at its default, including
     * userInput as null rather than an empty list. Keys the constructor does not read are ignored.
     */
    @JsonCreator
    public WS1NotificationCardAction(JsonNode rootNode) {
        if (rootNode == null || rootNode.isNull()) {
            return;
        }

        Optional.ofNullable(rootNode.get("id")).ifPresent(valNode -> {
            // The id is checked before it is assigned, so this field never holds a value that
            // checkIdPattern has not seen; whatever checkIdPattern raises ends construction.
            String idval = WS1Notification.getTextValueFromJsonNode(valNode);
            WS1NotificationCard.checkIdPattern(idval);
            this.id = idval;
        });
        Optional.ofNullable(rootNode.get("action_key")).ifPresent(valNode -> this.actionKey =
                WS1Notification.getTextValueFromJsonNode(valNode));
        Optional.ofNullable(rootNode.get("label")).ifPresent(
                valNode -> this.label = WS1Notification.getTextValueFromJsonNode(valNode));
        Optional.ofNullable(rootNode.get("mutually_exclusive_set_id")).ifPresent(valNode -> {
            this.mutuallyExclusiveSetId = WS1Notification.getTextValueFromJsonNode(valNode);
        });
        Optional.ofNullable(rootNode.get("completed_label")).ifPresent(
                valNode -> this.completedLabel = WS1Notification.getTextValueFromJsonNode(valNode));
        // Jackson's asBoolean converts leniently: true and "true" give true, a non-zero number
        // gives true, and other text such as "yes" gives false.
        Optional.ofNullable(rootNode.get("primary")).ifPresent(valNode -> this.primary = valNode.asBoolean());
        Optional.ofNullable(rootNode.get("type")).ifPresent(
                valNode -> this.type = WS1NotificationCardActionType.valueOf(WS1Notification.getTextValueFromJsonNode(valNode)));
        Optional.ofNullable(rootNode.get("url")).ifPresent(linkNode -> this.url = new WS1NotificationLink(linkNode));

        // The list is created before reading, so an action parsed from a non-null root always has
        // a non-null list, even with no user_input key. A Builder-made action whose builder never
        // received an input keeps null instead.
        this.userInput = new ArrayList<>();
        Optional.ofNullable(rootNode.get("user_input")).ifPresent(valNode -> {
            // Optional has already filtered out a missing key; this check catches "user_input":
            // null, which leaves the list empty.
            if (valNode != null && !valNode.isNull()) {
                // The cast expects a JSON array; an object or scalar here throws
                // ClassCastException. Elements are added in array order.
                ArrayNode userInputArrayNode = (ArrayNode) valNode;
                userInputArrayNode.forEach(userInputNode -> this.userInput.add(new WS1NotificationCardActionUserInput(userInputNode)));
            }
        });
        // The node is turned into JSON text and read back as Object, so request holds plain values
        // for any JSON shape.
        Optional.ofNullable(rootNode.get("request")).ifPresent(valNode -> this.request = JsonUtils.convertFromJson(JsonUtils.convertToJson(valNode), Object.class));
        Optional.ofNullable(rootNode.get("allow_repeated")).ifPresent(valNode -> this.allowRepeated = valNode.asBoolean());
        Optional.ofNullable(rootNode.get("remove_card_on_completion")).ifPresent(valNode -> this.removeCardOnCompletion = valNode.asBoolean());
    }

    /**
     * Every value is copied by reference. The userInput list is the builder's own list, so calling
     * withUserInput on the same builder after build() also changes this action.
     */
    public WS1NotificationCardAction(Builder builder) {
        this.id = builder.id;
        this.actionKey = builder.actionKey;
        this.label = builder.label;
        this.type = builder.type;
        this.url = builder.url;
        this.userInput = builder.userInput;
        this.request = builder.request;
        this.primary = builder.primary;
        this.completedLabel = builder.completedLabel;
        this.mutuallyExclusiveSetId = builder.mutuallyExclusiveSetId;
        this.allowRepeated = builder.allowRepeated;
        this.removeCardOnCompletion = builder.removeCardOnCompletion;
    }

    public String getId() {
        return id;
    }

    @JsonProperty("action_key")
    public String getActionKey() {
        return actionKey;
    }

    public String getLabel() {
        return label;
    }

    public WS1NotificationCardActionType getType() {
        return type;
    }

    public WS1NotificationLink getUrl() {
        return url;
    }

    @JsonProperty("user_input")
    public List<WS1NotificationCardActionUserInput> getUserInput() {
        return userInput;
    }

    public Object getRequest() {
        return request;
    }

    public boolean isPrimary() {
        return primary;
    }

    @JsonProperty("completed_label")
    public String getCompletedLabel() {
        return completedLabel;
    }

    @JsonProperty("mutually_exclusive_set_id")
    public String getMutuallyExclusiveSetId() {
        return mutuallyExclusiveSetId;
    }

    @JsonProperty("allow_repeated")
    public boolean isAllowRepeated() {
        return allowRepeated;
    }

    @JsonProperty("remove_card_on_completion")
    public boolean isRemoveCardOnCompletion() {
        return removeCardOnCompletion;
    }

    /**
     * Setters chain and can be called in any order. Only withId validates, and it does so at call
     * time, so build() itself checks nothing.
     */
    public static class Builder {

        private String id;
        private String actionKey;
        private String label;
        private WS1NotificationCardActionType type;
        private WS1NotificationLink url;
        private List<WS1NotificationCardActionUserInput> userInput;
        private Object request;
        private boolean primary;

        private String completedLabel;
        private String mutuallyExclusiveSetId;
        private boolean allowRepeated;
        private boolean removeCardOnCompletion;

        public Builder() {
        }

        public Builder withId(String id) {
            WS1NotificationCard.checkIdPattern(id);
            this.id = id;
            return this;
        }

        public Builder withActionKey(String actionKey) {
            this.actionKey = actionKey;
            return this;
        }

        public Builder withLabel(String label) {
            this.label = label;
            return this;
        }

        public Builder withType(WS1NotificationCardActionType type) {
            this.type = type;
            return this;
        }

        public Builder withUrl(WS1NotificationLink url) {
            this.url = url;
            return this;
        }

        public Builder withRequest(Object request) {
            this.request = request;
            return this;
        }

        /**
         * A null input is skipped. The list is created on the first non-null input, so a builder
         * that never gets one passes null to the action, and NON_EMPTY then omits the key.
         */
        public Builder withUserInput(WS1NotificationCardActionUserInput input) {
            if (input == null) {
                return this;
            }

            if (this.userInput == null) {
                this.userInput = new ArrayList<>();
            }
            this.userInput.add(input);
            return this;
        }

        public Builder withPrimary(boolean primary) {
            this.primary = primary;
            return this;
        }

        public Builder withCompletedLabel(String completedLabel) {
            this.completedLabel = completedLabel;
            return this;
        }

        public Builder withMutuallyExclusiveSetId(String mutuallyExclusiveSetId) {
            this.mutuallyExclusiveSetId = mutuallyExclusiveSetId;
            return this;
        }

        public Builder withAllowRepeated(boolean allowRepeated) {
            this.allowRepeated = allowRepeated;
            return this;
        }

        public Builder withRemoveCardOnCompletion(boolean removeCardOnCompletion) {
            this.removeCardOnCompletion = removeCardOnCompletion;
            return this;
        }

        public WS1NotificationCardAction build() {
            return new WS1NotificationCardAction(this);
        }
    }
}
