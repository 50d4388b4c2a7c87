// Stand-in for a vSphere server (the vCenter SOAP API at /sdk) for 008's EsxiTop, built on the
// govmomi simulator: its inventory (datacenter, cluster, hosts, VMs, datastores) and performance
// counters, served over https on 127.0.0.1 only. Two things are changed so that yavijava 6.0 reads
// it as it reads a real server: the ServiceContent fields it cannot parse are left empty, and a
// ManagedObjectReference value carries its type attribute before xsi:type (yavijava takes the
// first attribute named type). The simulator has no memory quick stats for VMs and resource pools:
// a VM gets them as shares of its configured memory, a resource pool the sums over its VMs. A
// datastore answers RefreshDatastoreStorageInfo as RefreshDatastore (free space and capacity of
// its local folder).
// Build: GO111MODULE=off GOPATH=/usr/share/gocode go build -o vcsim .
// Run:   vcsim -port 0 -user user -pass pass   (prints the https://127.0.0.1:<port>/sdk URL)
package main

import (
	"bytes"
	"crypto/tls"
	"flag"
	"fmt"
	"net/http"
	"net/url"
	"os"
	"os/signal"
	"regexp"
	"strconv"
	"syscall"

	"github.com/vmware/govmomi/simulator"
	"github.com/vmware/govmomi/vim25/methods"
	"github.com/vmware/govmomi/vim25/soap"
	"github.com/vmware/govmomi/vim25/types"
)

var morType = regexp.MustCompile(`(\s[\w-]+:type="ManagedObjectReference")(\stype="[^"]*")`)

type bufWriter struct {
	http.ResponseWriter
	buf  bytes.Buffer
	code int
}

func (b *bufWriter) WriteHeader(code int)        { b.code = code }
func (b *bufWriter) Write(p []byte) (int, error) { return b.buf.Write(p) }

func reorder(h http.Handler) http.Handler {
	return http.HandlerFunc(func(w http.ResponseWriter, r *http.Request) {
		b := &bufWriter{ResponseWriter: w, code: http.StatusOK}
		h.ServeHTTP(b, r)
		body := morType.ReplaceAll(b.buf.Bytes(), []byte("$2$1"))
		w.Header().Set("Content-Length", strconv.Itoa(len(body)))
		w.WriteHeader(b.code)
		w.Write(body)
	})
}

type datastore struct {
	simulator.Datastore
}

func (ds *datastore) RefreshDatastoreStorageInfo(*types.RefreshDatastoreStorageInfo) soap.HasFault {
	r := &methods.RefreshDatastoreStorageInfoBody{Res: &types.RefreshDatastoreStorageInfoResponse{}}
	if f := ds.RefreshDatastore(nil).Fault(); f != nil {
		r.Fault_ = f
	}
	return r
}

func memoryQuickStats() {
	for _, e := range simulator.Map.All("ResourcePool") {
		p := e.(*simulator.ResourcePool)
		sum := *p.Summary.GetResourcePoolSummary() // the simulator's pools share one summary
		sum.QuickStats = &types.ResourcePoolQuickStats{}
		for _, ref := range p.Vm {
			vm := simulator.Map.Get(ref).(*simulator.VirtualMachine)
			mb := vm.Config.Hardware.MemoryMB
			q := &vm.Summary.QuickStats
			q.ConsumedOverheadMemory, q.SwappedMemory, q.BalloonedMemory = mb/4, mb/16, mb/8
			sum.QuickStats.OverheadMemory += int64(mb / 2)
			sum.QuickStats.ConsumedOverheadMemory += int64(q.ConsumedOverheadMemory)
			sum.QuickStats.SwappedMemory += int64(q.SwappedMemory)
			sum.QuickStats.BalloonedMemory += int64(q.BalloonedMemory)
		}
		p.Summary = &sum
	}
}

func main() {
	port := flag.Int("port", 0, "port on 127.0.0.1 (0: any free port)")
	user := flag.String("user", "user", "login user")
	pass := flag.String("pass", "pass", "login password")
	flag.Parse()

	m := simulator.VPX()
	m.ServiceContent.VStorageObjectManager = nil
	m.ServiceContent.HostSpecManager = nil
	m.ServiceContent.CryptoManager = nil
	m.ServiceContent.HealthUpdateManager = nil
	m.ServiceContent.FailoverClusterConfigurator = nil
	m.ServiceContent.FailoverClusterManager = nil
	defer m.Remove()
	if err := m.Create(); err != nil {
		fmt.Fprintln(os.Stderr, err)
		os.Exit(1)
	}
	memoryQuickStats()
	for _, e := range simulator.Map.All("Datastore") {
		simulator.Map.Put(&datastore{*e.(*simulator.Datastore)})
	}

	m.Service.Listen = &url.URL{Host: fmt.Sprintf("127.0.0.1:%d", *port), User: url.UserPassword(*user, *pass)}
	m.Service.TLS = new(tls.Config)
	s := m.Service.NewServer()
	defer s.Close()
	// set before the URL is told, so no request has reached the server yet
	s.Config.Handler = reorder(s.Config.Handler)

	u := *s.URL
	u.User = nil
	fmt.Println(u.String())

	sig := make(chan os.Signal, 1)
	signal.Notify(sig, syscall.SIGINT, syscall.SIGTERM)
	<-sig
}
