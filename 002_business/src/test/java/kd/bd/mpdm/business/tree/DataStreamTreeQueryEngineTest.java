/*
 * Tests DataStreamTreeQueryEngine through a subclass that serves a fixed edge list one level at a
 * time. nodes() renders each result row as number:level:isleaf:parent number, finding the parent
 * by matching pid to another row's rowid. The assertions therefore compare sorted sets and do not
 * depend on row order. The tests cover full expansion, a target level, first- and last-level
 * expansion, the maximum-level error and the context's range checks.
 */
package kd.bd.mpdm.business.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.Tuple;
import kd.bos.exception.KDBizException;

/**
 * The level-by-level tree query: levels and parent links, leaf marking, the target level, the last-level-only
 * expansion, the maximum level and the context's own checks. The tree is A -> B -> C, A -> D, E (a single node).
 */
public class DataStreamTreeQueryEngineTest {

    /**
     * Each pair is {child, parent}; an empty parent marks a root, so the first level is A and E.
     */
    private static final String[][] EDGES = {{"A", ""}, {"E", ""}, {"B", "A"}, {"D", "A"}, {"C", "B"}};

    /** A tree over EDGES: each level is the rows whose parent is in the previous level. */
    private static class EdgeTreeEngine extends DataStreamTreeQueryEngine {
        private final RowMeta meta = RowMetaFactory.createRowMeta(new String[] {"number", "parent"},
                new DataType[] {DataType.StringType, DataType.StringType});

        @Override
        public String entityNumber() {
            return "test_edge";
        }

        @Override
        protected DataSet queryFirstLevelData() {
            // Roots are the rows whose parent is "".
            return rows(new HashSet<>(Arrays.asList("")));
        }

        @Override
        protected DataSet queryCurrentLevelData(DataSet parentData) {
            Set<String> parents = new HashSet<>();
            // Reads a copy, so parentData itself is left unread for the engine.
            for (Row row : parentData.copy()) {
                parents.add(row.getString("number"));
            }
            return rows(parents);
        }

        private DataSet rows(Set<String> parents) {
            List<Object[]> rows = new ArrayList<>();
            for (String[] edge : EDGES) {
                if (parents.contains(edge[1])) {
                    rows.add(new Object[] {edge[0], edge[1]});
                }
            }
            // algo is inherited from the engine.
            return algo.createDataSet(rows.iterator(), meta);
        }

        @Override
        protected List<Tuple<String, String>> getOnFieldList() {
            // The engine matches a child's parent column to its parent row's number column.
            return new ArrayList<>(Arrays.asList(new Tuple<>("parent", "number")));
        }
    }

    /**
     * These builder calls throw KDBizException for out-of-range settings, as
     * contextRejectsOutOfRangeSettings relies on.
     */
    private static TreeQueryContext context(int maxLevel, int targetLevel, ExpandMethod method) {
        return new TreeQueryContext.TreeQueryContextBuilder().maxLevel(maxLevel).targetLevel(targetLevel)
                .expandMethod(method).build();
    }

    /** number:level:isleaf:parent's number, sorted. */
    private static Set<String> nodes(DataSet result) {
        // Rows are buffered into a list so the nested parent lookup can scan them repeatedly.
        List<Row> rows = new ArrayList<>();
        for (Row row : result) {
            rows.add(row);
        }
        Set<String> nodes = new TreeSet<>();
        for (Row row : rows) {
            String parent = "";
            for (Row other : rows) {
                // A row whose pid matches no rowid in the result, such as a root, keeps an empty
                // parent.
                if (other.getInteger("rowid").equals(row.getInteger("pid"))) {
                    parent = other.getString("number");
                }
            }
            nodes.add(row.getString("number") + ":" + row.getInteger("level") + ":" + row.getBoolean("isleaf") + ":" + parent);
        }
        return nodes;
    }

    @Test
    public void allLevelsLinkChildrenToParentsAndMarkLeaves() {
        // A targetLevel of -1 sets no target, so all three levels are fetched.
        DataSet result = new EdgeTreeEngine().executeQuery(context(10, -1, ExpandMethod.ALL_LEVEL));
        assertEquals(new TreeSet<>(Arrays.asList("A:1:false:", "E:1:true:", "B:2:false:A", "D:2:true:A", "C:3:true:B")),
                nodes(result));
    }

    @Test
    public void targetLevelStopsTheExpansion() {
        DataSet result = new EdgeTreeEngine().executeQuery(context(10, 2, ExpandMethod.ALL_LEVEL));
        // At target level 2, C is never fetched, so B is marked as a leaf.
        assertEquals(new TreeSet<>(Arrays.asList("A:1:false:", "E:1:true:", "B:2:true:A", "D:2:true:A")), nodes(result));
    }

    @Test
    public void firstLevelOnlyAndLastLevelOnly() {
        // With only the first level fetched, A has no children in the result and is marked as a
        // leaf.
        assertEquals(new TreeSet<>(Arrays.asList("A:1:true:", "E:1:true:")),
                nodes(new EdgeTreeEngine().executeQuery(context(10, -1, ExpandMethod.FIRST_LEVEL))));
        // Only leaves are kept, so a leaf's parent row is not in the result.
        assertEquals(new TreeSet<>(Arrays.asList("E:1:true:", "D:2:true:", "C:3:true:")),
                nodes(new EdgeTreeEngine().executeQuery(context(10, -1, ExpandMethod.LAST_LEVEL))));
    }

    @Test
    public void expandingTheMaximumLevelFails() {
        try {
            // A maxLevel of 2 fails because C sits on a third level.
            new EdgeTreeEngine().executeQuery(context(2, -1, ExpandMethod.ALL_LEVEL));
            fail("the tree is three levels deep");
        } catch (KDBizException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("超过最大层级"));
        }
    }

    @Test
    public void contextRejectsOutOfRangeSettings() {
        String[] messages = new String[3];
        try {
            // A maxLevel of 31 is outside the allowed range.
            context(31, -1, ExpandMethod.ALL_LEVEL);
        } catch (KDBizException e) {
            messages[0] = e.getMessage();
        }
        try {
            // A targetLevel of 0 is rejected, while -1 is accepted in the other tests.
            context(5, 0, ExpandMethod.ALL_LEVEL);
        } catch (KDBizException e) {
            messages[1] = e.getMessage();
        }
        try {
            // An unknown code from ExpandMethod.get makes the builder reject the expand method.
            context(5, -1, ExpandMethod.get("X"));
        } catch (KDBizException e) {
            messages[2] = e.getMessage();
        }
        // A null message means that call did not throw.
        assertTrue(messages[0], messages[0] != null && messages[0].contains("最大层级超出数值范围"));
        assertTrue(messages[1], messages[1] != null && messages[1].contains("目标层级不允许为0"));
        assertTrue(messages[2], messages[2] != null && messages[2].contains("展开方式超出枚举范围"));
    }
}
