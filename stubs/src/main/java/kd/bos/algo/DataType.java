// Stand-in for the platform's kd.bos.algo.DataType: the column types of a RowMeta.
package kd.bos.algo;

public enum DataType {
    AnyType, StringType, IntegerType, LongType, BigDecimalType, BooleanType, DateType, TimestampType
}
