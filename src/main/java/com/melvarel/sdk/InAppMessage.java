/*
 * Builds an in-app message from a server JSON object and stores it through Java externalization.
 * The JSON constructor unwraps an optional "sm" object and copies each field that is present. Any
 * parse failure is logged, not thrown, so a bad payload yields a partly filled message.
 * writeExternal always writes the 4.5 layout. readExternal reads the stored version first and
 * reads the blocks added in 3.4 and 4.5 only when that version is new enough, so older stored data
 * still loads.
 */
package com.melvarel.sdk;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;

import org.json.JSONObject;

class InAppMessage extends BaseMessage implements Externalizable {
  static final long serialVersionUID = 1L;
  /**
   * Stream format version, written first by writeExternal; readExternal compares it with 3.4 and
   * 4.5 to decide which trailing fields exist.
   */
  double smVersion = 4.5;
  SMMessageType type;
  SMNotificationButton[] buttons = null;
  long receptionDate = 0;
  SMMapMarker[] markers = null;
  long creation = 0;
  long expiration = 0;
  String profileId = "";
  String metadata = "";
  String[] tags = null;

  private void init(String json) {
    try {
      JSONObject jMessage = new JSONObject(json);

      // When the payload wraps the message in an "sm" object, fields are read from that object;
      // otherwise they come from the top level.
      if(!jMessage.isNull("sm") ) {
        jMessage = jMessage.getJSONObject("sm");
      }

      initInAppMessageProperties(jMessage);
    } catch (Exception e) {
      SMLogger.error("SM_SDK", e.getMessage(), e);
    }
  }

  /**
   * Gets the creation date
   * @return The creation date
   */
  public long getCreationDate(){
    return creation;
  }

  /**
   * Gets the expiration date
   * @return The expiration date
   */
  public long getExpirationDate(){
    return expiration;
  }

  String getMetadata(){
    return metadata;
  }

  String getProfileId(){
    return profileId;
  }

  /**
   * Gets the receipt date
   * @return The receipt date
   */
  public long getReceptionDate(){
    return receptionDate;
  }

  String[] getTags(){
    return tags;
  }

  // parsing of the JSON message to populate the object's properties

  void initInAppMessageProperties(JSONObject jMessage) throws Exception {
    Gson gson = new Gson();

    if (!jMessage.isNull("title"))
      this.title = jMessage.getString("title");
    if (!jMessage.isNull("body") ) {
      this.body = jMessage.getString("body");
      // For type 4 the body holds map markers as a JSON array, which is parsed into markers before
      // the body is cleared. The instanceof check means a type sent as the string "4" skips this
      // marker parse.
      if( !this.body.isEmpty() && !jMessage.isNull("type") && jMessage.get("type") instanceof Integer && jMessage.getInt("type") == 4)
      {
        this.markers = gson.fromJson(this.body, SMMapMarker[].class);

        this.body = "";
      }
    }
    if (!jMessage.isNull("id"))
      this.id = jMessage.getString("id");
    if (!jMessage.isNull("type"))
      this.type = gson.fromJson(jMessage.get("type").toString(), SMMessageType.class);
    if (!jMessage.isNull("data")){
      String dataJson = jMessage.get("data").toString();

      // An empty data value leaves data unchanged.
      if(!dataJson.equals(""))
        this.data = gson.fromJson(dataJson, new TypeToken<Hashtable<String, String>>(){}.getType());
    }
    if (!jMessage.isNull("btn") || !jMessage.isNull("links")){
      // When both keys are present, "links" is used and "btn" is ignored.
      String buttonsJson = jMessage.isNull("links") ? jMessage.get("btn").toString() : jMessage.get("links").toString();

      if(!buttonsJson.equals(""))
        this.buttons = gson.fromJson(buttonsJson, SMNotificationButton[].class);
    }

    if (!jMessage.isNull("creation")) {
      Object creationValue = jMessage.get("creation");

      // A number (Integer or Long) is used directly as the timestamp. Any other value is cast to
      // String and passed to convertToTimestamp.
      if(creationValue instanceof Number) {
        this.creation = ((Number) creationValue).longValue();
      } else {
        creation = convertToTimestamp((String) creationValue);
      }
    }

    // Parsed the same way as creation: a number is used as is, anything else goes through
    // convertToTimestamp.
    if (!jMessage.isNull("expiration")) {
      Object expirationValue = jMessage.get("expiration");

      if(expirationValue instanceof Number) {
        this.expiration = ((Number) expirationValue).longValue();
      } else {
        expiration = convertToTimestamp((String) expirationValue);
      }
    }

    // Metadata, tags and profile id come only from the optional "context" object; when it is
    // absent they keep their field initializers ("", null, "").
    if (!jMessage.isNull("context")) {
      JSONObject context = jMessage.getJSONObject("context");

      if (!context.isNull("metadata")) {
        this.metadata = context.getString("metadata");
      }

      if (!context.isNull("tags")) {
        String tagsJson = context.get("tags").toString();

        if(!tagsJson.equals(""))
          this.tags = gson.fromJson(tagsJson, String[].class);
      }

      if (!context.isNull("profile")) {
        this.profileId = context.getString("profile");
      }
    }
  }

  @SuppressWarnings("unchecked")
    @Override
  public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
    // Reads must follow writeExternal's order exactly. smVersion was autoboxed when written, so it
    // comes back as a Double.
    double version = (Double) input.readObject();

    this.title = (String) input.readObject();
    this.body = (String) input.readObject();
    this.id = (String) input.readObject();
    this.type = (SMMessageType) input.readObject();
    this.receptionDate = (Long) input.readObject();
    this.buttons = (SMNotificationButton[]) input.readObject();
    this.data = (Hashtable<String, String>) input.readObject();
    this.logicalType = (LogicalType) input.readObject();

    // Data written before 3.4 ends after logicalType, so these reads are skipped and markers,
    // creation and expiration keep their defaults; the 4.5 block below is gated the same way.
    if (version >= 3.4) {
      // Recover POI data and date creation from 3.4
      this.markers = (SMMapMarker[]) input.readObject();
      this.creation = (Long) input.readObject();
      this.expiration = (Long) input.readObject();
    }

    if (version >= 4.5) {
      this.profileId = (String) input.readObject();
      this.metadata = (String) input.readObject();
      this.tags = (String[]) input.readObject();
    }
  }

  @Override
  public void writeExternal(ObjectOutput output) throws IOException {
    // The version goes first so readExternal can tell which later blocks follow.
    output.writeObject(this.smVersion);
    output.writeObject(this.title);
    output.writeObject(this.body);
    output.writeObject(this.id);
    output.writeObject(this.type);
    output.writeObject(this.receptionDate);
    output.writeObject(this.buttons);
    output.writeObject(this.data);
    output.writeObject(this.logicalType);
    output.writeObject(this.markers);
    output.writeObject(this.creation);
    output.writeObject(this.expiration);
    output.writeObject(this.profileId);
    output.writeObject(this.metadata);
    output.writeObject(this.tags);
  }

  /**
   * Externalizable needs a public no-argument constructor: deserialization creates the instance
   * with it and then calls readExternal.
   */
  public InAppMessage() {
  }

  InAppMessage(String json) {
    init(json);
    // Set after init, so logicalType is inAppMessage even when parsing stopped part way.
    this.logicalType = LogicalType.inAppMessage;
  }
}
