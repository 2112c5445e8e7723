/*
 * Serves a paged audit log of proto editor records. It checks the caller through
 * EditorUserRepository, normalizes the paging arguments, then fetches one page and the overall
 * count.
 */
package com.hs.platfromservice.service;

import com.hs.platfromservice.entity.ProtoEditorEntity;
import com.hs.platfromservice.repository.EditorUserRepository;
import com.hs.platfromservice.repository.ProtoEditorRepository;
import com.hs.platfromservice.utils.PageResult;
import com.hs.platfromservice.utils.StatusUtil;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AuditLogService {

    @Autowired
    private ProtoEditorRepository protoEditorRepository;
    @Autowired
    private EditorUserRepository editorUserRepository;

    /**
     * The userId argument is passed as the token to getUserId; a null lookup yields an empty
     * PageResult rather than an error.
     */
    public PageResult getAuditLogList(Integer pageNum, Integer pageSize, String userId) {

        if (editorUserRepository.getUserId(userId) == null) {
            return new PageResult(new ArrayList<>());
        }

        // A null or negative pageSize falls back to 20, while zero is kept as is.
        if (pageSize == null || pageSize < 0) {
            pageSize = 20;
        }

        int offSet = 0;
        // A pageNum of null, 0 or 1 gives offset 0; for example, pageNum 3 with pageSize 20 gives
        // offset 40.
        if (pageNum != null) {
            if (pageNum > 1) {
                offSet = (pageNum - 1) * pageSize;
            }
        }

        // The upper limit is checked after the offset is computed, so a pageSize above 100 is
        // rejected before any query runs.
        if (pageSize > 100) {
            return new PageResult(StatusUtil.ERROR, "pageSize too long");
        }

        List<ProtoEditorEntity> list = protoEditorRepository.getProtoEditorList(offSet, pageSize);
        Integer total = protoEditorRepository.getProtoEditorListCount();
        // The caller's pageNum, which may be null, is passed back, not the normalized value.
        return new PageResult(list, pageNum, pageSize, total);
    }
}
