/*
 * Holds projects waiting for a documentation build in an unbounded in-memory FIFO queue that this
 * singleton service shares across its callers. Producers add projects with addProject, and a
 * consumer takes them with pollProject, which does not wait.
 */
package com.hs.platfromservice.service;

import com.hs.platfromservice.entity.GitProjectListEntity;

import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class BlockingQueueService {

    private final static Logger log = LoggerFactory.getLogger(BlockingQueueService.class);

    /**
     * 等待构建的文档列表
     */
    private LinkedBlockingQueue<GitProjectListEntity> projectBufferList = new LinkedBlockingQueue<>();

    /**
     * 添加等待构建的project
     */
    public void addProject(GitProjectListEntity projectListEntity) {
        try {
            // put on an unbounded LinkedBlockingQueue does not wait for space; if the thread is
            // interrupted, the project is not queued and only the exception is logged.
            projectBufferList.put(projectListEntity);
            log.info("add {} to blocking queue", projectListEntity.getPath_with_namespace());
        } catch (InterruptedException e) {
            log.error(e.toString());
        }
    }

    /**
     * 获取project
     */
    public GitProjectListEntity pollProject() {
        // poll returns null at once when the queue is empty, so callers must check for null.
        GitProjectListEntity projectListEntity = projectBufferList.poll();
        if (projectListEntity != null) {
            log.info("start to handle {} from blocking queue", projectListEntity);
        }
        return projectListEntity;
    }
}
