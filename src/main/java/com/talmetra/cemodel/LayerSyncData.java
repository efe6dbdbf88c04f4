/*
 * Holds one layer's link to a remote feature service: connection identifiers, a server generation
 * counter, field metadata, and a SyncState for each object keyed by UUID. The fields are annotated
 * for CEJournal, and a journal constructor exists alongside the full one. Objects missing from the
 * state map read back as SyncState.NULL, and the creation version decides whether field aliases
 * are used.
 */
package com.talmetra.cemodel;

import com.talmetra.cejournal.CEJournal;
import com.talmetra.cejournal.annotation.CEContainer;
import com.talmetra.cejournal.annotation.CEMember;
import com.talmetra.cityengine.version.Version;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@CEContainer
public class LayerSyncData {

	/**
	 * Compared against in useFieldAlias, and assigned to every instance built through the journal
	 * constructor.
	 */
	public static final Version.CEVersion DEFAULT_CREATED_BY_VERSION = new Version.CEVersion(2017, 1);

	@CEMember
	private String portalUrl;

	@CEMember
	private String portalUsername;

	@CEMember
	private String featureServiceUrl;

	@CEMember
	private String replicaId;

	/**
	 * setObjectState keeps only non-NULL states here; a missing key reads as NULL.
	 */
	@CEMember
	private Map<UUID, SyncState> objectsState;

	@CEMember
	private int fsLayerId;

	@CEMember
	private long serverGen;

	@CEMember
	private List<FSField> fields;

	@CEMember
	private String portalItemId;

	@CEMember
	private String objectIdField;

	@CEMember
	private String globalIdField;

	@CEMember
	private String typeIdField;

	@CEMember
	private String displayField;

	@CEMember
	private boolean hasZ;

	@CEMember
	private Version.CEVersion createdByVersion;

	@CEMember
	private double[] envelope;


	/**
	 * Starts with an empty state map and stamps the running Version.VERSION, so useFieldAlias
	 * depends on whether that version is newer than the default.
	 */
	public LayerSyncData(String portalUrl, String portalUsername, String featureServiceUrl, String replicaId,
			int fsLayerId, long serverGen, String portalItemId) {
		this.portalUrl = portalUrl;
		this.portalUsername = portalUsername;
		this.featureServiceUrl = featureServiceUrl;
		this.replicaId = replicaId;
		this.fsLayerId = fsLayerId;
		this.serverGen = serverGen;
		this.portalItemId = portalItemId;
		this.objectsState = new HashMap<>();
		this.createdByVersion = Version.VERSION;
	}

	/**
	 * Only createdByVersion is set, to the default constant. Every other field keeps its Java
	 * default (null, 0 or false), including objectsState and fields.
	 */
	public LayerSyncData(CEJournal journal) {
		this.createdByVersion = DEFAULT_CREATED_BY_VERSION;
	}

	public String getPortalUsername() {
		return this.portalUsername;
	}

	public void setPortalUsername(String portalUsername) {
		this.portalUsername = portalUsername;
	}

	public long getServerGen() {
		return this.serverGen;
	}

	public void setServerGen(long serverGen) {
		this.serverGen = serverGen;
	}

	public String getPortalUrl() {
		return this.portalUrl;
	}

	public String getFeatureServiceUrl() {
		return this.featureServiceUrl;
	}

	public String getReplicaId() {
		return this.replicaId;
	}

	/**
	 * Returns the live map, so changes made through it skip the NULL-removal rule in
	 * setObjectState.
	 */
	public Map<UUID, SyncState> getObjectsState() {
		return this.objectsState;
	}

	public SyncState getObjectState(ICELayerObject object) {
		return this.getObjectState(object.getUUID());
	}

	/**
	 * An absent entry becomes NULL, so callers never get a null state.
	 */
	public SyncState getObjectState(UUID uuid) {
		SyncState state = this.objectsState.get(uuid);
		return state == null ? SyncState.NULL : state;
	}

	public void setObjectState(ICELayerObject object, SyncState state) {
		this.setObjectState(object.getUUID(), state);
	}

	/**
	 * Null and NULL both remove the entry rather than store it; for example, setting DIRTY and
	 * then NULL leaves no key.
	 */
	public void setObjectState(UUID uuid, SyncState state) {
		if (state != null && state != SyncState.NULL) {
			this.objectsState.put(uuid, state);
		} else {
			this.objectsState.remove(uuid);
		}
	}

	public int getFsLayerId() {
		return this.fsLayerId;
	}

	public List<FSField> getFields() {
		return this.fields;
	}

	public void setFields(List<FSField> fields) {
		this.fields = fields;
	}

	public String getPortalItemID() {
		return this.portalItemId;
	}

	public void setReplicaId(String replicaId) {
		this.replicaId = replicaId;
	}

	public String getObjectIdField() {
		return this.objectIdField;
	}

	public void setObjectIdField(String objectIdField) {
		this.objectIdField = objectIdField;
	}

	public String getGlobalIdField() {
		return this.globalIdField;
	}

	public void setGlobalIdField(String globalIdField) {
		this.globalIdField = globalIdField;
	}

	public String getTypeIdField() {
		return this.typeIdField;
	}

	public void setTypeIdField(String typeIdField) {
		this.typeIdField = typeIdField;
	}

	public String getDisplayField() {
		return this.displayField;
	}

	public void setDisplayField(String displayField) {
		this.displayField = displayField;
	}

	public boolean isHasZ() {
		return this.hasZ;
	}

	public void setHasZ(boolean hasZ) {
		this.hasZ = hasZ;
	}

	/**
	 * Linear scan that returns the first field whose name equals the argument exactly, or null.
	 * setFields must have been called first, because the loop dereferences the list.
	 */
	public FSField getField(String name) {
		for (FSField field : this.fields) {
			if (field.getName().equals(name)) {
				return field;
			}
		}

		return null;
	}

	public Version.CEVersion getCreatedByVersion() {
		return this.createdByVersion;
	}

	public boolean useFieldAlias() {
		// The test is strictly greater, so an instance stamped with exactly the default version
		// returns false, as does a journal-built instance whose version stays at the default.
		if (this.createdByVersion.compareTo(DEFAULT_CREATED_BY_VERSION) > 0) {
			return true;
		}
		return false;
	}

	public double[] getEnvelope() {
		return this.envelope;
	}

	public void setEnvelope(double[] envelope) {
		this.envelope = envelope;
	}

	public enum SyncState {
		NULL,
		ADDED,
		CLEAN,
		DIRTY,
		DELETED;
	}

	public enum FieldType {
		UNKNOWN,
		Integer,
		SmallInteger,
		Double,
		Single,
		String,
		Date,
		Geometry,
		OID,
		Blob,
		GlobalID,
		GUID,
		Raster,
		XML;

		// strips the 13-character type prefix before looking up the constant
		public static FieldType fromEsriType(String esriType) {
			// valueOf is case-sensitive and matches constant names exactly: a 13-character prefix
			// followed by Double yields Double, while one followed by double yields UNKNOWN. Only
			// IllegalArgumentException is caught, so input shorter than 13 characters throws from
			// substring, and null throws as well.
			try {
		      return FieldType.valueOf(esriType.substring(13));
		    } catch (IllegalArgumentException e) {
		      return UNKNOWN;
		    }
		}

	}

	/**
	 * Describes one service field. Neither constructor sets synced, so it is false until setSynced
	 * is called.
	 */
	@CEContainer
	public static class FSField {

		@CEMember
		private String name;

		@CEMember
		private String alias;

		@CEMember
		private FieldType type;

		@CEMember
		private boolean editable;

		@CEMember
		private boolean nullable;

		@CEMember
		private int length;

		@CEMember
		private boolean synced;


		public FSField(CEJournal journal) {
		}

		public FSField(String name, String alias, FieldType type, boolean editable, boolean nullable, int length) {
			this.name = name;
			this.alias = alias;
			this.type = type;
			this.editable = editable;
			this.nullable = nullable;
			this.length = length;
		}

		public String getName() {
			return this.name;
		}

		public String getAlias() {
			return this.alias;
		}

		public FieldType getType() {
			return this.type;
		}

		public int getLength() {
			return this.length;
		}

		public boolean isEditable() {
			return this.editable;
		}

		public boolean isNullable() {
			return this.nullable;
		}

		public boolean isSynced() {
			return this.synced;
		}

		public void setSynced(boolean synced) {
			this.synced = synced;
		}

	}

}
