package com.prilavan.depremizle;

/**
 * Servisin canlı durumu. Arayüz kendi durumunu değil BUNU sorgular.
 */
public final class MeshState {
    private MeshState() {}

    /**
     * Written by the service and read by the UI on another thread; volatile makes each write
     * visible right away.
     */
    public static volatile boolean running = false;      // servis canlı mı
    public static volatile boolean advertising = false;  // yayın gerçekten başladı mı
    public static volatile boolean scanning = false;     // tarama gerçekten başladı mı
    public static volatile String lastError = null;      // son hata (kullanıcıya gösterilir)
}
