/*
 * Holds NexusProjectEntity objects in an unbounded in-memory FIFO queue that every caller of this
 * singleton Spring service shares. addProject enqueues an entity, and pollProject takes one off
 * without waiting, giving null when the queue is empty.
 */
package com.hs.platfromservice.service;

import com.hs.platfromservice.entity.NexusProjectEntity;

import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class SdkBlockingQueueService {
    private static final Logger log = LoggerFactory.getLogger(SdkBlockingQueueService.class);

    private LinkedBlockingQueue<NexusProjectEntity> sdkBufferList = new LinkedBlockingQueue<>();

    /**
     * add project to queue
     * @param entity
     */
    public void addProject(NexusProjectEntity entity) {
        try {
            // An unbounded queue never blocks on put, but if the thread is interrupted the entity
            // is not added and the exception is only logged.
            sdkBufferList.put(entity);
            log.info("add {} to sdk blocking queue", entity.getPath_with_namespace());
        } catch (InterruptedException e) {
            log.error(e.toString());
        }
    }

    /**
     * get project from queue
     * return null if the queue is empty
     * @return
     */
    public NexusProjectEntity pollProject() {
        NexusProjectEntity entity = sdkBufferList.poll();
        if (entity != null) {
            log.info("start to handle {} from sdk blocking queue", entity);
        }
        return entity;
    }
}
