/*
 * Read-only entity looked up by identifier in AuditDBUtils.getSchemaDefinition.
 */
package org.obrinix.metadb.model;

/**
 * The data schema (XML Schema text) of a form, found by its identifier.
 */
public class SchemaMetadata {
	private Long idSchemaMetadata;
	private String identifier;
	private String dataSchema;

	public String getDataSchema() {
		return dataSchema;
	}
}
