/*
 * Adapts an AlgoX JoinDataSetX to JoinDataStream. Join keys, selected fields and a user join
 * function are passed straight to the engine, which supplies left and right rows separately.
 * Unlike the in-process adapter, on uses field names unchanged.
 */
package kd.bd.mpdm.business.datastream;

import kd.bos.algo.RowMeta;
import kd.bos.algox.JoinDataSetX;
import kd.bos.algox.JoinFunction;
import kd.bos.algox.RowX;

public class JoinDataSetXAdapter implements JoinDataStream {

    private JoinDataSetX joinDataSetX;

    public JoinDataSetXAdapter(JoinDataSetX joinDataSetX) {
        this.joinDataSetX = joinDataSetX;
    }

    @Override
    public JoinDataStream on(String leftField, String rightField) {
        // The field is reassigned as well, so this adapter and the returned one share the same
        // join.
        this.joinDataSetX = this.joinDataSetX.on(leftField, rightField);
        return new JoinDataSetXAdapter(this.joinDataSetX);
    }

    @Override
    public JoinDataStream select(String[] leftFields, String[] rightFields) {
        this.joinDataSetX = this.joinDataSetX.select(leftFields, rightFields);
        return new JoinDataSetXAdapter(this.joinDataSetX);
    }

    @Override
    public DataStream with(CommonJoinFunction commonJoinFunction) {
        this.joinDataSetX = this.joinDataSetX.withFunc(new JoinFunction() {
            private static final long serialVersionUID = 429034782650683889L;

            @Override
            public RowX join(RowX leftRowX, RowX rightRowX) {
                // Both sides arrive as separate RowX objects, so their values go to the user
                // function without any splitting.
                return new RowX(commonJoinFunction.join(leftRowX.values(), rightRowX.values()));
            }

            @Override
            public RowMeta getResultRowMeta() {
                return commonJoinFunction.getResultRowMeta();
            }
        });

        // The JoinDataSetX is used directly as the new stream's DataSetX; no separate finish step
        // is needed.
        return new DataSetXAdapter(this.joinDataSetX);
    }

    @Override
    public DataStream finish() {
        return new DataSetXAdapter(this.joinDataSetX);
    }
}
