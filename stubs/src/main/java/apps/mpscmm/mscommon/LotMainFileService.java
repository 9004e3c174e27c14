// Stand-in for the supply-chain common app's (mpscmm/mscommon) LotMainFileService, another app of the platform that is
// not rebuilt: the lot master file is that app's. Here it holds no bill mapping and no lot master rows, so saving the
// lots of a bill reports nothing, no bill has a lot mapping and the lot picker gets no extra filter.
package apps.mpscmm.mscommon;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class LotMainFileService {

    public Map<Integer, String> saveLotMainFileByBillOperate(String operate, DynamicObject bill,
            DynamicObjectCollection entries, String lotIdField) {
        return new HashMap<>(0);
    }

    public Set<DynamicObject> getLotMainFileBillConfigByBillAndLotNum(String billType, String entryType, DynamicObject bill,
            String lotNumField) {
        return new HashSet<>(0);
    }

    public QFilter getLotMainfFileFilterByLotnum(DynamicObject bill, DynamicObject entry, String lotNumField) {
        return null;
    }
}
