/*
 * Steps of a join in progress: add key pairs, choose fields, then close it with a user function or
 * plain finish.
 */
package kd.bd.mpdm.business.datastream;

public interface JoinDataStream {

    JoinDataStream on(String leftField, String rightField);

    JoinDataStream select(String[] leftFields, String[] rightFields);

    DataStream with(CommonJoinFunction commonJoinFunction);

    DataStream finish();

}
