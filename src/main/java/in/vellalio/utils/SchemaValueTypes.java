package in.vellalio.utils;

// schema value types can be used to identify which type of value to expect in your
// response
public enum SchemaValueTypes {
    INTEGER,
    STRING,
    FLOAT,
    BOOLEAN,
    DATE,
    ARRAY,
    JSON_OBJECT,
    /**
     * A trailing comma is legal Java, so new types can follow directly.
     */
    UUID,
}
