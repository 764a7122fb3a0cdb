/*
 * Lists a single type; a constant's name() is the text form that type takes.
 */
package com.jaltatia.cas.common;

/**
 * Directory server types, as server_configuration.server_type names them.
 */
public enum DirectoryTypesEnum {
	AZURE_AD
}
