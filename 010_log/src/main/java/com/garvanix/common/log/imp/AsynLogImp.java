/*
 * Logs asynchronously: log() puts each accepted record, stamped with its time, into a bounded
 * queue. One background thread drains that queue to the inherited targets every flushTime
 * milliseconds or whenever it is woken. A producer facing a full queue wakes the saver and waits
 * on queueFullMutex, which the saver signals after each drain. When a bundle context exists, a
 * shutdown event sets shutDown, wakes the saver and waits up to one minute for it to drain and
 * signal quitMutex.
 */
package com.garvanix.common.log.imp;

import com.garvanix.common.log.MessageLevel;
import com.garvanix.common.log.config.AsynConfig;

import java.util.Date;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * 异步缓存模式下的使用实现
 * 
 */
public class AsynLogImp extends LogImp {
    AsynConfig asyn;
    Queue<SLogRecord> buffer;
    int curBufferIndex = 0;

    Thread saveThread;

    Object logWorkMutex = new Object();
    Object queueFullMutex = new Object();
    Object quitMutex = new Object();
    volatile boolean shutDown = false;

    /**
     * Snapshot of one log call, keeping the time it was made so output shows when the record was
     * logged rather than when it was saved.
     */
    class SLogRecord {
        MessageLevel l;
        Object object;
        Throwable exception;
        Date date;
        public SLogRecord(MessageLevel l, Object object,
                Throwable exception, Date date) {
            super();
            this.l = l;
            this.object = object;
            this.exception = exception;
            this.date = date;
        }
    }
    /**
     * 日志实现的构造
     * 
     * @param asyn 日志配置信息
     */
    public AsynLogImp(AsynConfig asyn) {
        this.asyn = asyn;
        initAsynBufferAndThread();
    }


    public void initAsynBufferAndThread() {
        // Non-positive buffer sizes and flush times are replaced by the defaults; a flushTime of 0
        // would otherwise make wait(0) block until notified.
        if (asyn.bufferSize <= 0)
            asyn.bufferSize = AsynConfig.DEFAULT_BUFFER_SIZE;
        if (asyn.flushTime <= 0)
            asyn.flushTime = AsynConfig.DEFAULT_FLUSH_TIME;
        buffer = new ArrayBlockingQueue<SLogRecord>( asyn.bufferSize > 0? asyn.bufferSize:AsynConfig.DEFAULT_BUFFER_SIZE); 
        
        createSaveThread(asyn.flushTime);
        
        // The handler subscribes to the topic_admin_shutdown event topic, and it is registered
        // only when LogManager holds a bundle context.
        Dictionary d = new Hashtable();
        d.put("event.topics", "topic_admin_shutdown");
        if(LogManager.instance.getBundleContext()!=null){
	        LogManager.instance.getBundleContext().registerService(EventHandler.class.getName(), new EventHandler(){
	            public void handleEvent(Event event) {
	                shutDown = true;
	                synchronized (logWorkMutex) {
	                    logWorkMutex.notifyAll();
	                }
	                synchronized (quitMutex) {
	                    try {
	                        quitMutex.wait(1000*60);
	                    } catch (InterruptedException e) {
	                    }
	                }
	            }
	        },d);
        }
        
        // Started last, once the queue it drains and the shutdown handler are in place.
        saveThread.start();
        
        
    }
    
    private void createSaveThread(final int flushTime){
        try{
            saveThread = new Thread(){
                @Override
                public void run() {
                    
                        // The saver holds logWorkMutex for its whole life and releases it only
                        // while waiting, so a producer that notifies it blocks until any drain in
                        // progress ends.
                        synchronized (logWorkMutex) {
                            while(true){
                            try {
                                logWorkMutex.wait(flushTime);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            
                            while(!buffer.isEmpty()){
                                SLogRecord top = buffer.poll();
                                System.out.println("realSayTime:"+new Date());
                                save2Target(top.l, top.object, top.exception, top.date);
                            }
                            // Shutdown is checked only after draining, so records queued before
                            // the event are still saved.
                            if(shutDown){
                                synchronized (quitMutex) {
                                    quitMutex.notify();
                                }
                                return ;
                            }
                            synchronized (queueFullMutex) {
                                queueFullMutex.notifyAll();
                            }
                           }
                        }
                    
                }
            };
        }catch(Exception e){
            e.printStackTrace();
        }
        
    }
    
    /**
     * Works like LogImp.log but passes the queued date; a Throwable given as the message is saved
     * with its own message text and itself as the exception, and a failing target is reported
     * without stopping the rest.
     */
    protected void save2Target(MessageLevel l, Object o,
            Throwable exception, Date date) {
        for (ILogTarget lt : logTargets) {
            try {
                if (o instanceof Throwable) {
                    Throwable e = (Throwable) o;
                    lt.save(l, e.getMessage(), e, date);
                } else {
                    lt.save(l, o, exception , date);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    private void aysnLog(MessageLevel l, Object o, Throwable t) {
        SLogRecord logRecord = new SLogRecord(l, o, t, new Date());
        // Retries until the record fits: each failed offer wakes the saver and then waits up to
        // 500 ms for space, so callers block rather than lose records.
        while(!buffer.offer(logRecord)){
            synchronized (logWorkMutex) {
                logWorkMutex.notify();
            }
            synchronized (queueFullMutex) {
                try {
                    queueFullMutex.wait(500L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /*
     * 日志的打印记录
     * @see com.garvanix.common.log.imp.LogImp#log(com.garvanix.common.log.MessageLevel, java.lang.Object, java.lang.Throwable)
     */
    @Override
    public void log(MessageLevel l, Object arg0, Throwable arg1) {
        // Filtering happens before queuing, using MessageLevel order against the inherited level.
        if (l.compareTo(super.level) >= 0) {
            aysnLog(l, arg0, arg1);
        }
    }
}
